/*
 * Enum singleton that plays short sounds through a SoundPool. The constructor loads every Sound
 * from "sound/" in the assets and starts a dedicated "sound" HandlerThread. playSound sends that
 * thread a message whose what field is the pool's sound id. Because the constructor reads
 * SPApplication.getInstance(), the enum must first be used after SPApplication.onCreate has stored
 * the instance.
 */
package com.tellazo.shoppoints;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public enum SoundEngine {

    INSTANCE;

    public static SoundEngine getInstance() {
        return INSTANCE;
    }

    private SoundPool pool;
    private int[] soundIds;
    private Handler soundHandler;
    private HandlerThread soundThread;

    SoundEngine() {
        // Allows up to 4 sounds at once on the ring stream.
        pool = new SoundPool(4, AudioManager.STREAM_RING, 0);
        soundIds = new int[Sound.values().length];
        AssetManager assets =  SPApplication.getInstance().getAssets();
        try {
            for (int i = 0; i < Sound.values().length; i++) {
                Sound sound = Sound.values()[i];
                soundIds[i] = pool.load(assets.openFd("sound/" + sound.filename), 1);
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot load sounds", e);
        }
        
        soundThread = new HandlerThread("sound");
        soundThread.start();
        soundHandler = new Handler(soundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int id = msg.what;
                // Plays at 0.4 volume on both channels, with priority 0, no loop and normal rate.
                pool.play(id, 0.4f, 0.4f, 0, 0, 1);
            }
        };
    }

    public void playSound(Sound sound) {
        int soundId = soundIds[sound.ordinal()];
        // Removing a still-queued message for the same sound merges repeated requests that have
        // not been handled yet into one playback.
        soundHandler.removeMessages(soundId);
        soundHandler.sendEmptyMessage(soundId);
    }
    
    public static enum Sound {
        SPHERE("sphere.wav"),
        ;
        private final String filename;

        private Sound(String filename) {
            this.filename = filename;
        }
    }
    
}
