/*
 * Follows push messages from token registration to display. The loading screen creates a user
 * whose GCM registration runs through GCMIntentService, which runStartedGcmService starts by hand.
 * The test then opens the tabs and the notifications list and sends pushes with push, which adds
 * the notification on the backend and broadcasts the GCM receive intent. Where a push lands
 * depends on what is in front: the list takes it in, another screen shows a dialog, and with
 * nothing resumed it becomes a status-bar notification.
 */
package com.tellazo.shoppoints.model.gcm;

import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.loading.LoadingActivity;
import com.tellazo.shoppoints.ui.notifications.NotificationDetails;
import com.tellazo.shoppoints.ui.notifications.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Test
    public void registersTheTokenThenShowsMessagesInTheListInADialogOrInTheStatusBar() {
        server();
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor(loading.get()::isFinishing);
        loading.pause().stop().destroy();
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // The new user asked GCM (the stand-in) for a token; its answer went through the receiver to the service.
        runStartedGcmService();
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
        // The id the registrar stores must be the one the backend recorded for this user.
        assertEquals(GCMRegistrar.getRegistrationId(app), server().backend().pushTokenOf(user.getUserId()));

        Intent toTabs = shadowApp.getNextStartedActivity();
        // Other activities may have been started before the tab bar, so recorded intents are
        // dropped until the tab bar's one comes up.
        while (!toTabs.getComponent().getClassName().equals(TabBarActivity.class.getName())) {
            toTabs = shadowApp.getNextStartedActivity();
        }
        ActivityController<TabBarActivity> tabs = Robolectric.buildActivity(TabBarActivity.class, toTabs).setup();
        TextView badge = (TextView) tabs.get().findViewById(R.id.notificationsBadge);
        tabs.get().findViewById(R.id.notificationsContainer).performClick();
        // Pausing the tabs leaves the list as the only resumed screen.
        tabs.pause();
        ActivityController<NotificationsActivity> list =
                Robolectric.buildActivity(NotificationsActivity.class, shadowApp.getNextStartedActivity()).setup();
        ListView listView = (ListView) list.get().findViewById(R.id.listView);
        // The list starts with two notifications from the backend.
        waitFor(() -> listView.getAdapter().getCount() == 2);

        // With the list in front the list itself takes the push in, without a dialog.
        push(user, "Sale", "Sale today", "3");
        waitFor(() -> listView.getAdapter().getCount() == 3);
        // The tabs' badge shows the count the push carried.
        assertEquals("3", badge.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // With another screen in front a push shows the app's dialog, whose "View" opens the list.
        shadowOf(listView).populateItems();
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        list.pause();
        ActivityController<NotificationDetails> details =
                Robolectric.buildActivity(NotificationDetails.class, shadowApp.getNextStartedActivity()).setup();
        push(user, "Gift", "A gift for you", "3");
        // Waits for both the dialog and the fourth stored notification, since they may arrive at
        // different times.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && user.getDAO().getNotifications().size() == 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A gift for you", message(dialog));
        Button view = (Button) dialog.findViewById(R.id.positiveButton);
        assertEquals(app.getString(R.string.view), view.getText().toString());
        view.performClick();
        // Pressing View closes the dialog and starts the notifications list.
        assertFalse(dialog.isShowing());
        assertEquals(NotificationsActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        // With no screen in front it goes to the status bar, opening the list.
        details.pause();
        push(user, "Last call", "Sale ends tonight", "4");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the details screen paused nothing is resumed, so the push is posted to
        // NotificationManager, whose shadow counts posted notifications.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale ends tonight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent shadow exposes the intent it wraps, which must open the list.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** What GCM delivers for a notification the server added: its text as "alert", the unread count as "badge". */
    private void push(User user, String name, String description, String badge) {
        server().backend().addNotification(user.getUserId(), name, description);
        // The package is set so the broadcast reaches only this app's receivers; alert and badge
        // carry the text and the unread count.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("alert", description).putExtra("badge", badge));
        runStartedGcmService();
    }

    /** Robolectric records started services without running them: run the one the GCM receiver started. */
    private void runStartedGcmService() {
        // waitFor runs the main looper until the receiver has started the service.
        waitFor(() -> shadowApp.peekNextStartedService() != null);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1, which
        // runs its handling of the intent.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }
}
