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
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Notification;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.ui.TabBarActivity;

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
        server();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<TabBarActivity> tabs =
                Robolectric.buildActivity(TabBarActivity.class, new Intent(app, TabBarActivity.class)).setup();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        TextView badge = (TextView) tabs.get().findViewById(R.id.notificationsBadge);
        assertEquals("0", badge.getText().toString());

        tabs.get().findViewById(R.id.notificationsContainer).performClick();
        Intent toList = shadowApp.getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), toList.getComponent().getClassName());
        tabs.pause();
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, toList).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // The two notifications of data.json for everyone, newest first; both unread, as the badge now says.
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, listView.getVisibility());
        Notification newest = (Notification) listView.getItemAtPosition(0);
        assertEquals("New shop", newest.getName());
        assertEquals("2", badge.getText().toString());

        shadowOf(listView).populateItems();
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        Intent toDetails = shadowApp.getNextStartedActivity();
        assertEquals(newest.getId(), toDetails.getStringExtra(NotificationDetails.INTENT_PARAM_NOTIFICATION_ID));
        NotificationDetails details = Robolectric.buildActivity(NotificationDetails.class, toDetails).setup().get();
        waitFor(newest::isRead);
        assertEquals("1", badge.getText().toString());
        UserDAO dao = AuthorizationManager.getInstance().getCurrentUser().getDAO();
        assertEquals(1, dao.getUnreadNotificationsCount());
        assertFalse(details.isFinishing());

        // A notification the user's list does not have closes the details screen from onCreate (where Android
        // goes on to onDestroy alone).
        Intent unknown = new Intent(app, NotificationDetails.class).putExtra(NotificationDetails.INTENT_PARAM_NOTIFICATION_ID, "1");
        assertTrue(Robolectric.buildActivity(NotificationDetails.class, unknown).create().get().isFinishing());
    }
}
