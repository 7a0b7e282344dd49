/*
 * Shows one notification's full content in a web view, finding it by the id passed in the intent
 * among the current user's notifications. onCreate marks it as read before rendering, and onResume
 * logs a read event each time the screen comes to the foreground.
 */
package com.tellazo.shoppoints.ui.notifications;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Notification;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.InputStreamUtils;

import java.util.List;

public class NotificationDetails extends BaseActivity {

    public static final String INTENT_PARAM_NOTIFICATION_ID = "notification_id";

    private Notification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty id throws, while no signed-in user or no matching notification just
        // closes the screen.
        String notifiaitonId = getIntent().getStringExtra(INTENT_PARAM_NOTIFICATION_ID);
        if (TextUtils.isEmpty(notifiaitonId))
            throw new IllegalArgumentException();

        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            finish();
            return;
        }

        List<Notification> notifications = currentUser.getDAO().getNotifications();
        // The loop does not stop at a match, so with duplicate ids the last one wins.
        for (Notification n : notifications) {
            if (n.getId().equals(notifiaitonId))
                notification = n;
        }

        if (notification == null) {
            finish();
            return;
        }

        notification.markAsRead();

        setContentView(R.layout.notification_details_activity);

        ActivityBar activityBar = (ActivityBar) findViewById(R.id.activityBar);
        WebView detailsView = (WebView) findViewById(R.id.detailsView);

        activityBar.setTitle(notification.getName());

        try {
            // The template's placeholder is replaced by the content, and the asset base URL lets
            // relative references in the template load from assets; any failure, including a null
            // content making replace throw, hides the web view.
            String html = InputStreamUtils.toString(getAssets().open("offer_details.html"));
            html = html.replace("?OFFER_BODY_HERE?", notification.getContent());
            detailsView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        catch (Exception e) {
            detailsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate finishes whenever notification stays null, and a finished activity does not
        // reach onResume, so notification is set here.
        EventLogger.logEvent(EventLogger.Event.NOTIFICATIONS_READ, notification.getId());
    }
}
