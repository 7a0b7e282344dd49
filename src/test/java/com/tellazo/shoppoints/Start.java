/*
 * Boots the app as a user would and reports the first real screen: it starts the replacement
 * backend, runs the loading screen until it finishes, then builds whatever activity that screen
 * launched. The screen's visible text is printed by walking its view tree depth-first, and its
 * laid-out decor view is drawn into a bitmap that is written out as a PNG.
 */
package com.tellazo.shoppoints;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.ui.loading.LoadingActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the replacement backend, then the launcher in Robolectric until the first real screen shows;
 * prints that screen's visible text and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Replacement backend on 127.0.0.1:" + server().getPort());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // waitFor keeps running the main looper while the backend answers on other threads, so the
        // loading screen can complete its requests and call finish; the anonymous user it
        // registered is then current.
        waitFor(loading::isFinishing);
        System.out.println("Anonymous user " + AuthorizationManager.getInstance().getCurrentUser().getUserId());

        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric only records the intent the loading screen started, so the activity is built
        // from that intent's class name and given the intent itself so its extras arrive.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
        View root = screen.getWindow().getDecorView();
        printText(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality argument
        // has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void printText(View view) {
        // A view that is hidden, has a hidden ancestor or is clipped entirely off-screen is
        // skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
