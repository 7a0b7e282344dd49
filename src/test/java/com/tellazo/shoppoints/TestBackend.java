package com.tellazo.shoppoints;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.ReplacementServer;

/**
 * The replacement backend on the port that the app's addresses point at (pom: stubs.server.port), and a wait that
 * runs the main looper while requests are answered on other threads.
 */
public final class TestBackend {

    private static ReplacementServer server;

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

    /**
     * Robolectric's SurfaceView never gets a surface: its callbacks never hear of one and it gives no canvas, so what
     * draws on a surface (the add-points animation, the camera preview) never starts. With
     * @Config(shadows = DrawnSurfaceView.class) the surface is created when the view is first laid out and follows
     * its size, as the window system does, and it gives a canvas.
     */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {

        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
        };
        private int width = -1, height = -1;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            realView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (width == -1) {
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
                if (width != realView.getWidth() || height != realView.getHeight()) {
                    width = realView.getWidth();
                    height = realView.getHeight();
                    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
                }
            });
        }
    }
}
