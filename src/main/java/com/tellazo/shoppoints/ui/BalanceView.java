/*
 * Shows the current user's points and unread-notification count in a bar, with buttons that open
 * the profile, notifications and add-favourites screens. While attached to a window, it listens to
 * AuthorizationManager for user switches, to the current user for detail and balance changes, and,
 * if notifications are shown, to that user's DAO for notification updates; each of these events
 * ends in refresh. Listeners are added when the view is attached, removed when it is detached, and
 * moved from the old user to the new one on a switch. lock freezes the displayed points until
 * unlock, and onMeasure caps the height at 48 dp.
 */
package com.tellazo.shoppoints.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Notification;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.favorite.AddFavoritesActivity;
import com.tellazo.shoppoints.ui.notifications.NotificationsActivity;
import com.tellazo.shoppoints.ui.profile.ProfileActivity;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.Log;

import java.util.List;

public class BalanceView extends RelativeLayout implements User.OnUserInfoChangeListener, AuthorizationManager.CurrentUserChangeListener, UserDAO.NotificationsListener {
    
    /**
     * The user whose listeners are registered; null when no one is signed in, which refresh shows
     * as 0 points.
     */
    private User currentUser;
    
    private ImageButton profileButton;
    private TextView pointsText;
    /**
     * While set, refresh leaves both the points text and the badge unchanged.
     */
    private boolean pointsTextLocked;
    private View notificationsButton;
    private TextView notificationsBadge;
    private ImageButton addFavoritesButton;
    
    // Attributes
    private boolean displaysNotifications = true;
    /**
     * Set from the BalanceView styleable; stays true when the attribute is absent.
     */
    private boolean displaysProfile = true;
    
    public BalanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setBackgroundResource(R.drawable.action_bar_bg);
        LayoutInflater.from(context).inflate(R.layout.balance_view, this, true);
        
        profileButton = (ImageButton) this.findViewById(R.id.profileButton);
        pointsText = (TextView) this.findViewById(R.id.pointsText);
        notificationsButton = this.findViewById(R.id.notificationsContainer);
        notificationsBadge = (TextView) this.findViewById(R.id.notificationsBadge);
        addFavoritesButton = (ImageButton) this.findViewById(R.id.addFavoritesButton);
        
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceView.this.showNotifications();
            }
        });
        
        addFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BalanceView.this.getContext(), AddFavoritesActivity.class);
                BalanceView.this.getContext().startActivity(i);
            }
        });
        
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BalanceView);
        boolean notificationsClickable = true;
        // Only attributes present in the XML are visited, so missing ones keep their defaults;
        // unknown indices are logged.
        final int n = a.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.BalanceView_shows_profile:
                    displaysProfile = a.getBoolean(attr, true);
                    break;
                case R.styleable.BalanceView_shows_notifications:
                    displaysNotifications = a.getBoolean(attr, true);
                    break;
                case R.styleable.BalanceView_notifications_clickable:
                    notificationsClickable = a.getBoolean(attr, true);
                    break;
                default:
                    Log.d("Unknown attribute for " + getClass().toString() + ": " + attr);
            }
        }
        a.recycle();
        
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BalanceView.this.getContext(), ProfileActivity.class);
                BalanceView.this.getContext().startActivity(i);
            }
        });
        
        // GONE also removes the hidden views from the layout, so they take no space.
        if (!displaysProfile) {
            profileButton.setVisibility(View.GONE);
        }
        
        if (!displaysNotifications) {
            notificationsButton.setVisibility(View.GONE);
        }
        
        // This must follow setOnClickListener, because setting a click listener makes the view
        // clickable again.
        if (!notificationsClickable) {
            notificationsButton.setClickable(false);
        }
        
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor's edit mode, no listeners are registered and the preview shows only
        // the inflated layout.
        if (!this.isInEditMode()) {
            AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
            currentUser = AuthorizationManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                currentUser.addOnUserInfoChangeListener(this);
                if (displaysNotifications) {
                    currentUser.getDAO().addNotificationsListener(this);
                }
            }
            refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!this.isInEditMode()) {
            AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);
            if (currentUser != null) {
                currentUser.removeOnUserInfoChangeListener(this);
                if (displaysNotifications) {
                    currentUser.getDAO().removeNotificationsListener(this);                    
                }
            }
        }
    }
    
    /**
     * Unregisters from the old user, switches and refreshes, then registers with the new user, so
     * the view listens to only one user at a time.
     */
    @Override
    public void onCurrentUserChanged() {
        if (currentUser != null) {
            currentUser.removeOnUserInfoChangeListener(this);
            if (displaysNotifications) {
                currentUser.getDAO().removeNotificationsListener(this);
            }
        }
        currentUser = AuthorizationManager.getInstance().getCurrentUser();
        refresh();
        if (currentUser != null) {
            currentUser.addOnUserInfoChangeListener(this);
            if (displaysNotifications) {
                currentUser.getDAO().addNotificationsListener(this);                
            }
        }        
    }

    @Override
    public void onAuthorizationTypeChanged() {
    }
    
    @Override
    public void onUserDetailsChanged() {
        refresh();
    }
    
    @Override
    public void onBalanceChanged(int change) {
        refresh();
    }
    
    /**
     * Points show 0 when there is no user. The badge shows the unread count only when there is a
     * user with at least one notification, notifications are displayed and the count is positive;
     * otherwise it shows "0".
     */
    private void refresh() {
        if (!pointsTextLocked) {
            if (currentUser == null) {
                pointsText.setText(Integer.toString(0));
            } else {
                pointsText.setText(Integer.toString(currentUser.getPoints()));
            }
            if (currentUser != null && currentUser.getDAO().getNotifications().size() != 0) {
                int unreadNotificationsCount = currentUser.getDAO().getUnreadNotificationsCount();                
                if (displaysNotifications && unreadNotificationsCount > 0) {
                    notificationsBadge.setText(Integer.toString(unreadNotificationsCount));
                } else {
                    notificationsBadge.setText("0");
                }
            } else {
                notificationsBadge.setText("0");
            }
        }
    }

    /**
     * Returns the points TextView itself, so callers can read its position or size.
     */
    public View getPointsIcon() {
        return pointsText;
    }

    /**
     * For example, lock(120) keeps 120 on screen through balance changes until unlock restores the
     * real value through refresh.
     */
    public void lock(int pointsToDisplay) {
        pointsTextLocked = true;
        pointsText.setText(Integer.toString(pointsToDisplay));
    }

    public void unlock() {
        pointsTextLocked = false;
        refresh();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        // The editor uses 48 raw pixels, and otherwise 48 dp is used. A larger offered height is
        // cut down, for example 200 px at 3x density becomes 144 px. A smaller height is kept, and
        // the spec mode is never changed.
        int h = this.isInEditMode() ? 48 : DIPConvertor.dptopx(48);
        if (specSizeH > h) {
            specSizeH = h;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(specSizeW, specModeW), MeasureSpec.makeMeasureSpec(specSizeH, specModeH));
    }
    
    private void showNotifications() {
        Intent intent= new Intent(getContext(), NotificationsActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void onNotificationsUpdateStarted() {
    }

    @Override
    public void onNotificationsUpdated(List<Notification> newNotifications) {
        refresh();
    }

    @Override
    public void onNotificationsUpdateFailed(Consts.Error error, String errorDescription) {
    }

    @Override
    public void onNotificationsCountUpdated() {
        refresh();
    }
    
    /**
     * Changes the background and text colour; nothing in this class restores them.
     */
    public void highlightPoints() {
        pointsText.setBackgroundResource(R.drawable.sp_score_hl);
        pointsText.setTextColor(getResources().getColor(R.color.white));
    }
    
    /**
     * Shows the notifications button and hides the add-favourites one; showAddFavoritesButton does
     * the reverse.
     */
    public void showNotificationsButton() {
        notificationsButton.setVisibility(View.VISIBLE);
        addFavoritesButton.setVisibility(View.GONE);
    }
    
    public void showAddFavoritesButton() {
        notificationsButton.setVisibility(View.GONE);
        addFavoritesButton.setVisibility(View.VISIBLE);
    }
}
