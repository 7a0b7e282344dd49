/*
 * Single shared detector that records the microphone on a worker thread, fills a fixed-size sample
 * buffer, passes each full buffer to a native method that returns a PDToken, and reports tokens
 * and the stop to listeners on the main thread. start() tries audio configurations until one
 * initializes, notifies listeners on the caller's thread and launches the worker. stop() only
 * raises a flag; the worker then stops and releases the recorder, clears the state and posts the
 * stop notice. After a DETECTED or NO_SIGNAL token, capture pauses for two seconds before it
 * resumes.
 */
package com.tellazo.shoppoints.pd;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Looper;

import com.tellazo.shoppoints.pd.PDToken.Result;
import com.tellazo.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public enum PresenceDetector {
	INSTANCE;

	private static class RecordConfiguration {
		/**
		 * The multiplier scales AudioRecord's minimum buffer size for the chosen rate and channel
		 * layout.
		 */
		final int sampleRate, bufferSizeMultiplier, channelConfig;

		private RecordConfiguration(int sampleRate, int bufferSizeMultiplier,
				int channelConfig) {
			this.sampleRate = sampleRate;
			this.bufferSizeMultiplier = bufferSizeMultiplier;
			this.channelConfig = channelConfig;
		}
		
		@Override
		public String toString() {
			return "RecordConfiguration [sampleRate=" + sampleRate
					+ ", bufferSizeMultiplier=" + bufferSizeMultiplier
					+ ", channelConfig=" + channelConfig + "]";
		}
	}

	public static interface PresenceDetectorListener {
		public void onPresenceDetectorStarted();

		public void onPresenceDetectorStoped();

		public void onPresenceDetectorError();

		public void onTokenRecieved(PDToken token);
	}

	// Set by the main thread, read by the worker, and the reverse.
	private volatile boolean running;
	private volatile boolean stopping;
	/**
	 * Its length comes from the native getBufferSize(); bufferPtr is where the next read lands,
	 * and the buffer is processed only once it is full.
	 */
	private short buffer[];
	private int bufferPtr;
	private AudioRecord record;
	private Thread processLoop;
	/**
	 * Bound to the main looper, so every runnable posted here runs on the UI thread, whichever
	 * thread posts it.
	 */
	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

	private Runnable process = new Runnable() {
		@Override
		public void run() {
			try {
				while (!stopping) {
					// Reads fill only the space left, so a short read is continued on the next
					// pass: with a 4096-sample buffer, reading 1000 moves bufferPtr to 1000 and
					// the next call asks for 3096.
					int read = record.read(buffer, bufferPtr,
							buffer.length - bufferPtr);
					// An error code does not clear by reading again (e.g. the microphone is taken).
					if (read < 0)
						throw new IllegalStateException("AudioRecord read error " + read);
					if (read > 0) {
						bufferPtr += read;
						if (bufferPtr == buffer.length) {
							// Reset before processing, so the next read starts at the front once
							// this buffer has been handled.
							bufferPtr = 0;

							PDToken token = process(buffer);
							onTokenRecieved(token);
							// SHOULD_RETRY falls through and keeps recording without a pause.
							if (token.getResult() == Result.DETECTED
									|| token.getResult() ==Result.NO_SIGNAL) {

								// pause capture, drain the remaining samples and listen again later
								record.stop();
								while (record.read(buffer, 0, buffer.length) > 0);

								// The worker sleeps here, so a stop() during the pause only takes
								// effect after recording restarts and the loop condition is
								// checked again.
								Thread.sleep(2000);
								
								record.startRecording();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PDThread stoped unexpectedly");
			}
			// Reached both on a normal stop and after an exception, so running is cleared and
			// listeners hear onPresenceDetectorStoped either way; start() is refused until
			// stopping is reset here. The record is released, giving the microphone back.
			record.stop();
			record.release();
			record = null;
			buffer = null;
			running = false;
			stopping = false;
			onStoped();
		}
	};

	/**
	 * Iterated by start() on the caller's thread and by the runnables posted to the main thread.
	 */
	private List<PresenceDetectorListener> listeners = new LinkedList<PresenceDetectorListener>();

	public static PresenceDetector getInstance() {
		return INSTANCE;
	}


	/**
	 * Tried in this order: mono with shrinking buffer multipliers first, stereo last.
	 */
	private List<RecordConfiguration> getConfigurations(int sampleRate) {
		List<RecordConfiguration> res = new ArrayList<RecordConfiguration>(5);

		res.add(new RecordConfiguration(sampleRate, 32, AudioFormat.CHANNEL_IN_MONO));
		res.add(new RecordConfiguration(sampleRate, 16, AudioFormat.CHANNEL_IN_MONO));
		res.add(new RecordConfiguration(sampleRate, 4, AudioFormat.CHANNEL_IN_MONO));
		res.add(new RecordConfiguration(sampleRate, 1, AudioFormat.CHANNEL_IN_MONO));
		res.add(new RecordConfiguration(sampleRate, 8, AudioFormat.CHANNEL_IN_STEREO));
		return res;
	}

	/**
	 * Returns the first configuration whose AudioRecord did not end up uninitialized, leaving
	 * record and buffer set; each failed record is released before the next try, and null means
	 * none worked. If the minimum size is 2048 bytes, the first attempt asks for 65536.
	 */
	private RecordConfiguration initializeAudioRecord() {
		int requaredSampleRate = getSampleRate();
		int requaredBufferSize = getBufferSize();

		List<RecordConfiguration> configurations = getConfigurations(requaredSampleRate);
		
		for (RecordConfiguration c : configurations) {
			int bufferSize = AudioRecord.getMinBufferSize(c.sampleRate, c.channelConfig,
					AudioFormat.ENCODING_PCM_16BIT)
					* c.bufferSizeMultiplier;
			
			// An exception thrown here ends the search at once; start() catches it and handles it
			// the same way as a null result.
			record = new AudioRecord(AudioSource.MIC, c.sampleRate,
					c.channelConfig, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);

			if (record.getState() != AudioRecord.STATE_UNINITIALIZED) {
				Log.d("Using AudioRecord configuration " + c);
				buffer = new short[requaredBufferSize];
				return c;
			}
			else {
				Log.w("Failed to start AudioRecord with configuration " + c);
				record.release();
			}
		}

		return null;
	}

	/**
	 * Does nothing while running or stopping. running is set before initialization so a second
	 * call is refused meanwhile. On failure running is cleared again and onPresenceDetectorError
	 * reaches the listeners synchronously; on success onPresenceDetectorStarted is called before
	 * the worker thread exists.
	 */
	public void start() {
		if (stopping || running)
			return;

		running = true;
		RecordConfiguration config = null;
		
		try {
			config = initializeAudioRecord();
		} catch (Exception e) {
		}
		
		if (config == null) {
			running = false;
			for (PresenceDetectorListener listener : listeners) {
				listener.onPresenceDetectorError();
			}
			return;
		}


		record.startRecording();
		for (PresenceDetectorListener listener : listeners) {
			listener.onPresenceDetectorStarted();
		}
		
		processLoop = new Thread(process);
		processLoop.start();
	}

	/**
	 * Every token is posted, SHOULD_RETRY and NO_SIGNAL included, so listeners must check the
	 * result themselves.
	 */
	private void onTokenRecieved(final PDToken token) {
		mainLoopHandler.post(new Runnable() {
			@Override
			public void run() {
				for (PresenceDetectorListener listener : listeners) {
					listener.onTokenRecieved(token);
				}
			}
		});
	}

	private void onStoped() {
		mainLoopHandler.post(new Runnable() {
			@Override
			public void run() {
				for (PresenceDetectorListener listener : listeners) {
					listener.onPresenceDetectorStoped();
				}
			}
		});
	}

	/**
	 * Only requests the stop: running stays true until the worker has released the recorder, so
	 * start() is refused in between.
	 */
	public void stop() {
		if (stopping || !running)
			return;

		stopping = true;
	}

	public boolean isRunning() {
		return running;
	}

	public void addPresenceDetectorListener(PresenceDetectorListener listener) {
		listeners.add(listener);
	}

	public void removePresenceDetectorListener(PresenceDetectorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Receives the full buffer and returns its token; the two native getters below decide the
	 * sample rate and the buffer length.
	 */
	private native PDToken process(short[] buffer);

	private native int getSampleRate();

	private native int getBufferSize();

	private native int runTests();
}
