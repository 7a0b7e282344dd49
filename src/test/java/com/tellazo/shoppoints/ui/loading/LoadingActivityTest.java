/*
 * Runs the first start through LoadingActivity. It registers a user with the test backend, starts
 * the presence detector, and launches the tabs with the tutorial over them. A second start skips
 * straight to the tabs. Finally it rewrites the user's per-user database to an older version
 * without the showcase table, then checks that a user restored by serialisation still gets a data
 * access object.
 */
package com.tellazo.shoppoints.ui.loading;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.pd.PresenceDetector;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.tutorial.TutorialActivity;
import com.tellazo.utils.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void firstStartRegistersAndShowsTheTutorialThenTheTabs() {
        server();
        LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        ViewGroup layout = (ViewGroup) ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
        // The loading layout's second child is the progress indicator shown while registration
        // runs.
        assertTrue(layout.getChildAt(1) instanceof ProgressBar);

        // The loading screen finishes itself once registration is done, so a user must exist
        // afterwards.
        waitFor(first::isFinishing);
        assertNotNull(AuthorizationManager.getInstance().getCurrentUser());
        // The application started the presence detector through the native stand-in.
        assertTrue(PresenceDetector.getInstance().isRunning());
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The tutorial opens over the tabs (the most recent start comes first).
        assertEquals(TutorialActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(TabBarActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        LoadingActivity second = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // With a user already saved, the second loading screen finishes during setup without
        // waiting.
        assertTrue(second.isFinishing());
        assertEquals(TabBarActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // After an update the saved user is read again and finds its cache from an older version, which had no
        // showcase table: the cache is made anew.
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // Each user's cache lives in its own database file named from the user id.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("data" + user.getUserId() + ".db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE showcase");
        // Setting version 13 makes the next open treat the file as an older schema.
        old.setVersion(13);
        old.close();
        // The serialise and deserialise round trip mimics reading the saved user after an update.
        // Getting a non-null DAO shows the cache opened despite the missing table.
        assertNotNull(((User) Serializer.deserialize(Serializer.serialize(user))).getDAO());
        // The detector started by the application is stopped here so it does not keep running
        // beyond this test.
        PresenceDetector.getInstance().stop();
    }
}
