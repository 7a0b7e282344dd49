/*
 * Lists the current user's notifications and opens the details screen for a tapped row. While
 * resumed it listens for current-user changes and for the user's DAO notification callbacks;
 * onPause drops both, so no updates arrive in the background. Each callback and rebinding ends in
 * refresh, which picks one screen state: offline without data, waiting for a user, error, loading,
 * empty, or the sorted list. A tap passes only the notification id, and the details screen finds
 * the item again through the current user.
 */
package com.tellazo.shoppoints.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Notification;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.utils.InternetConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationsActivity extends BaseActivity
        implements AuthorizationManager.CurrentUserChangeListener, UserDAO.NotificationsListener {

    private ListView listView;
    private Adapter adapter;
    private ViewGroup loadingContainer;
    private ProgressBar loadingIndicator;
    private HintTextView loadingText;

    private Consts.Error lastError;
    private UserDAO dao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_activity);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Notification notification = adapter.getItem(position);
                Intent intent = new Intent(NotificationsActivity.this, NotificationDetails.class);
                intent.putExtra(NotificationDetails.INTENT_PARAM_NOTIFICATION_ID, notification.getId());
                startActivity(intent);
            }
        });
        // The adapter starts empty; refresh clears and refills this same instance instead of
        // replacing it.
        adapter = new Adapter(new ArrayList<Notification>());
        listView.setAdapter(adapter);

        loadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        loadingText = (HintTextView) findViewById(R.id.loadingText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCurrentUserChanged is called right away so a DAO is bound on every resume, since
        // onPause cleared it; with no user the activity finishes instead.
        AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
        onCurrentUserChanged();

        // Asks the bound DAO for fresh notifications on each resume.
        if (dao != null)
            dao.updateNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);

        if (dao != null) {
            dao.removeNotificationsListener(this);
            dao = null;
        }
    }

    private void setDAO(UserDAO dao) {
        // Unregistering from the previous DAO prevents duplicate callbacks when the current user
        // changes while the activity is resumed.
        if (this.dao != null)
            this.dao.removeNotificationsListener(this);
        this.dao = dao;
        this.dao.addNotificationsListener(this);

        if (dao.isNotificationsUpdateNeeded())
            dao.updateNotifications();

        // refresh runs after this.dao is assigned because its list branch reads that field.
        refresh();
    }

    private class Adapter extends ArrayAdapter<Notification> {

        public Adapter(List<Notification> notifications) {
            super(NotificationsActivity.this, 0, notifications);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows can be cast to NotificationCell because getView only ever inflates the
            // notification_cell layout; setNotification then moves the cell's listeners to the new
            // item.
            NotificationCell cell = (NotificationCell) convertView;
            if (cell == null) {
                cell = (NotificationCell) LayoutInflater.from(getContext()).inflate(R.layout.notification_cell,
                        parent, false);
            }
            cell.setNotification(getItem(position));
            return cell;
        }

        @Override
        public Notification getItem(int position) {
            return super.getItem(position);
        }
    }

    private void refresh() {
        User me = AuthorizationManager.getInstance().getCurrentUser();
        boolean hasData = me != null && me.getDAO().hasNotificationsData();
        boolean isOnline = InternetConnection.isConnectionActive(this);

        // Branch order decides the state: offline without cached data wins even before a user
        // exists, and the error or loading screens appear only when there is no data, so cached
        // items stay visible while an update runs or fails.
        if (!isOnline && !hasData) {
            listView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            loadingText.setTopText(R.string.NO_INTERNET_CONNECTION);
            loadingText.setBottomText(R.string.NO_INTERNET_CONNECTION_HINT);
        }
        else if (me == null) {
            listView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingText.setTopText(R.string.REGISTRATION_WAITING);
            loadingText.setBottomText(null);
        }
        else if (!hasData && lastError != null) {
            listView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            if (lastError == Consts.Error.SERVER_ON_MAINTAINCE) {
                loadingText.setTopText(R.string.SERVER_ON_MAINTANCE);
                loadingText.setBottomText(R.string.SERVER_ON_MAINTANCE_HINT);
            }
            else {
                loadingText.setTopText(R.string.UNKNOWN_ERROR);
                loadingText.setBottomText(R.string.UNKNOWN_ERROR_HINT);
            }
        }
        else if (!hasData && me.getDAO().isNotificationsUpdateInProgress()) {
            listView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingText.setTopText(R.string.loading_dotdotdot);
            loadingText.setBottomText(null);
        }
        else {
            // Sorts the returned list using Notification's natural order before copying it into
            // the adapter.
            List<Notification> notifications = dao.getNotifications();
            Collections.sort(notifications);

            // Example: offline, with cached data and an update needed, the cache alert shows once;
            // the flag is set before showing, so the next refresh skips it.
            if (!dao.wasCacheNotificationDisplayed() && !isOnline && dao.isNotificationsUpdateNeeded()) {
                dao.setCacheNotificationDisplayed();
                MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
            }

            if (notifications.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);

                adapter.clear();
                for (Notification notification : notifications)
                    adapter.add(notification);

                adapter.notifyDataSetChanged();
            }
            else {
                listView.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                loadingText.setTopText(R.string.NOTIFICATIONS_EMPTY_TITLE);
                loadingText.setBottomText(R.string.NOTIFICATIONS_EMPTY_MESSAGE);
            }
        }
    }

    @Override
    public void onNotificationsUpdateStarted() {
        // Clearing the error lets refresh show the loading state instead of the previous error
        // while the new update runs.
        lastError = null;
        refresh();
    }

    @Override
    public void onNotificationsUpdated(List<Notification> newNotifications) {
        refresh();
    }

    @Override
    public void onNotificationsUpdateFailed(Consts.Error error, String errorDescription) {
        // The stored error is shown only when there is no data; with cached notifications the list
        // remains.
        lastError = error;
        refresh();
    }

    @Override
    public void onNotificationsCountUpdated() {
    }

    @Override
    public void onCurrentUserChanged() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();

        // Losing the current user closes the screen; a new user rebinds to that user's DAO.
        if (currentUser == null)
            finish();
        else
            setDAO(currentUser.getDAO());
    }
}
