/*
 * Drives a first launch end to end under Robolectric against the test backend. The loading screen
 * must open the tutorial, the user's welcome bonus must arrive as 10, and the tutorial's last page
 * must open FirstPointActivity. There, a tap away from the sphere changes nothing, while a tap on
 * the sphere's start rectangle sets first_point_shown and plays a sound. The balance still reads 0
 * once the sound has played and reads 10 once the activity finishes. The server-side profile must
 * then show the welcome bonus as spent and 10 points.
 */
package com.tellazo.shoppoints.ui.tutorial;

import static com.tellazo.shoppoints.Screens.tap;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.SoundEngine;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.pd.PresenceDetector;
import com.tellazo.shoppoints.ui.AnimatedPointView;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.loading.LoadingActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** First run: loading, tutorial, the welcome point collected on FirstPointActivity, then the tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBackend.DrawnSurfaceView.class)
public class FirstRunTest {

    @Test
    public void tutorialThenTheWelcomePointFliesIntoTheBalance() throws Exception {
        // server() is called before any activity is built; its result is used only at the end,
        // through backend(), to read the stored profile.
        server();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // LoadingActivity finishes only after its work is done, so the activities it started can
        // be read from the shadow application after this wait.
        waitFor(loading::isFinishing);
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent tutorialIntent = app.getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        // A second started activity is taken off the queue unchecked, so that the next read, after
        // the start button is clicked, returns the intent that button fired.
        app.getNextStartedActivity();
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // getBonuses() stays null until the profile has arrived, so the welcome amount is read
        // only after this wait.
        waitFor(() -> user.getBonuses() != null);
        assertEquals(10, user.getBonuses().getWelcome());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.contentContainer);
        assertEquals(6, pager.getAdapter().getCount());
        // There are six pages, so index 5 is the last one; passing false skips the scroll
        // animation.
        pager.setCurrentItem(5, false);
        // Idling the main looper lets the pager lay out the page it was moved to before its
        // children are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // A child's index need not match its page position, so the last page is found as the child
        // whose start button is visible; child 0 is kept if none is.
        View last = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.startButton).getVisibility() == View.VISIBLE) {
                last = pager.getChildAt(i);
            }
        }
        assertEquals(tutorial.getString(R.string.TUTORIAL_TITLE_6), ((TextView) last.findViewById(R.id.titleView)).getText().toString());
        last.findViewById(R.id.startButton).performClick();
        Intent firstPointIntent = app.getNextStartedActivity();
        assertEquals(FirstPointActivity.class.getName(), firstPointIntent.getComponent().getClassName());

        FirstPointActivity firstPoint = Robolectric.buildActivity(FirstPointActivity.class, firstPointIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AnimatedPointView sphere = firstPoint.findViewById(R.id.drawingSurface);
        TextView balance = firstPoint.findViewById(R.id.pointsText);
        // Before any tap, the balance reads 0.
        assertEquals("0", balance.getText().toString());

        // A tap outside the sphere does nothing; a tap on it collects the welcome bonus.
        tap(sphere, 1, 1);
        // The looper is idled so that any reaction to the tap runs before the preference is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SPApplication.getInstance().getGlobalPreferences().getBoolean("first_point_shown", false));
        Rect start = sphere.getStartPosition();
        tap(sphere, start.centerX(), start.centerY());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SPApplication.getInstance().getGlobalPreferences().getBoolean("first_point_shown", false));
        // The private pool field of SoundEngine and the shadow's playedSounds list are read by
        // reflection; a non-empty list means a sound was played.
        SoundPool pool = ReflectionHelpers.getField(SoundEngine.getInstance(), "pool");
        waitFor(() -> !((List<?>) ReflectionHelpers.getField(shadowOf(pool), "playedSounds")).isEmpty());
        // The balance holds the old value while the point flies, then shows the new one.
        assertEquals("0", balance.getText().toString());
        waitFor(firstPoint::isFinishing);
        assertEquals("10", balance.getText().toString());
        assertEquals(TabBarActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // In the profile, welcome is 0 once the bonus has been used, so this waits for the
        // collection to reach the server.
        waitFor(() -> server().backend().profileOf(user.getUserId()).optJSONObject("bonuses").optInt("welcome") == 0);
        JSONObject profile = server().backend().profileOf(user.getUserId());
        // The points total, 10, equals the welcome bonus asserted at the start.
        assertEquals(10, profile.getInt("points"));
        PresenceDetector.getInstance().stop();
    }
}
