package com.tellazo.shoppoints.ui.notifications;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Notification;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.ui.TabBarActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void theBadgeOpensTheListAndReadingOneDropsTheBadge() {
        // The device's clock reads 15:xx, so the notifications (made a whole number of days ago) are afternoon ones.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 15 - System.currentTimeMillis() / 3600000 % 24)));
        server();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<TabBarActivity> tabs =
                Robolectric.buildActivity(TabBarActivity.class, new Intent(app, TabBarActivity.class)).setup();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        TextView badge = (TextView) tabs.get().findViewById(R.id.notificationsBadge);
        // The badge reads 0 until the list of notifications is fetched.
        assertEquals("0", badge.getText().toString());

        tabs.get().findViewById(R.id.notificationsContainer).performClick();
        Intent toList = shadowApp.getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), toList.getComponent().getClassName());
        // The tab screen is only paused, not destroyed. Its badge is read again after the list
        // loads.
        tabs.pause();
        // The server is on maintenance and nothing is cached: the screen says so; back on the screen, the list loads.
        server().setMaintenance(true);
        ActivityController<NotificationsActivity> listScreen = Robolectric.buildActivity(NotificationsActivity.class, toList).setup();
        NotificationsActivity list = listScreen.get();
        // The first child of the loading view holds its message.
        TextView loadingTop = (TextView) ((ViewGroup) list.findViewById(R.id.loadingText)).getChildAt(0);
        waitFor(() -> list.getString(R.string.SERVER_ON_MAINTANCE).equals(loadingTop.getText().toString()));
        server().setMaintenance(false);
        // Maintenance is switched off before the resume, so the reload on resume succeeds.
        listScreen.pause().resume();
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // The two notifications of data.json for everyone, newest first; both unread, as the badge now says.
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, listView.getVisibility());
        Notification newest = (Notification) listView.getItemAtPosition(0);
        assertEquals("New shop", newest.getName());
        assertEquals("2", badge.getText().toString());

        // Without populating, the list view has no child views for getChildAt to return.
        shadowOf(listView).populateItems();
        // The older one, two days old, shows its date with the hour of the day.
        SimpleDateFormat hours = new SimpleDateFormat(" HH:mm", Locale.US);
        String made = hours.format(new Date(((Notification) listView.getItemAtPosition(1)).getCreated()));
        assertTrue(((TextView) listView.getChildAt(1).findViewById(R.id.dateView)).getText().toString().endsWith(made));
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        Intent toDetails = shadowApp.getNextStartedActivity();
        assertEquals(newest.getId(), toDetails.getStringExtra(NotificationDetails.INTENT_PARAM_NOTIFICATION_ID));
        NotificationDetails details = Robolectric.buildActivity(NotificationDetails.class, toDetails).setup().get();
        // Marking the notification read completes asynchronously, so wait before reading the
        // badge.
        waitFor(newest::isRead);
        assertEquals("1", badge.getText().toString());
        UserDAO dao = AuthorizationManager.getInstance().getCurrentUser().getDAO();
        // The stored unread count agrees with the badge.
        assertEquals(1, dao.getUnreadNotificationsCount());
        assertFalse(details.isFinishing());

        // A notification the user's list does not have closes the details screen from onCreate (where Android
        // goes on to onDestroy alone).
        Intent unknown = new Intent(app, NotificationDetails.class).putExtra(NotificationDetails.INTENT_PARAM_NOTIFICATION_ID, "1");
        // Only create() is run. A finish() from onCreate shows up at once as isFinishing.
        assertTrue(Robolectric.buildActivity(NotificationDetails.class, unknown).create().get().isFinishing());
    }
}
