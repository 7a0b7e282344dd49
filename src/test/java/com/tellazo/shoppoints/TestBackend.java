package com.tellazo.shoppoints;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.ReplacementServer;
import stubs.social.SocialServer;

/**
 * The replacement backend on the port that the app's addresses point at (pom: stubs.server.port), and a wait that
 * runs the main looper while requests are answered on other threads.
 */
public final class TestBackend {

    private static ReplacementServer server;
    private static SocialServer social;

    private TestBackend() {
    }

    public static ReplacementServer server() {
        if (server == null) {
            try {
                server = ReplacementServer.start(Integer.getInteger("stubs.server.port"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The social networks' stand-in on the port that the app's social addresses point at (pom: stubs.social.port). */
    public static SocialServer social() {
        if (social == null) {
            try {
                social = SocialServer.start(Integer.getInteger("stubs.social.port"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return social;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
