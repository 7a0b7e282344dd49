/*
 * Shows either the shops showcase or the favourite-networks showcase, and two segment buttons
 * switch between them. The balance view's button changes to match, showing notifications or
 * add-favourites. Both showcases come from the current user's DAO, which is set on each resume and
 * whenever the authorization manager reports a user change while the activity is in the
 * foreground. The chosen screen is saved in the instance state, restored before onResume, and
 * applied there.
 */
package com.tellazo.shoppoints.ui.showcase;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.ui.TopLevelActivity;

public class ShowcaseActivity extends TopLevelActivity implements AuthorizationManager.CurrentUserChangeListener {

    public enum Screen {
        SHOPS_SHOWCASE,
        FAVORITE_NETWORKS_SHOWCASE
    }

    private ShowcaseView showcaseView;
    private ShowcaseView favoritesShowcaseView;

    private Button allSegmentButton;
    private Button favoritesSegmentButton;
    private Screen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showcase_activity);

        allSegmentButton = (Button)findViewById(R.id.allSegmentButton);
        favoritesSegmentButton = (Button)findViewById(R.id.favoritesSegmentButton);

        // This is the default; onRestoreInstanceState runs after onCreate and overwrites it when a
        // saved state exists.
        screen = Screen.SHOPS_SHOWCASE;

        showcaseView = (ShowcaseView)findViewById(R.id.showcaseView);
        favoritesShowcaseView = (ShowcaseView)findViewById(R.id.favoritesShowcaseView);

        showcaseView.onCreate(savedInstanceState);
        favoritesShowcaseView.onCreate(savedInstanceState);

        // Only the favourites view gets the footer for adding favourites.
        favoritesShowcaseView.showAddFavoritesFooter();

        allSegmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(Screen.SHOPS_SHOWCASE);
            }
        });

        favoritesSegmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(Screen.FAVORITE_NETWORKS_SHOWCASE);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is stored as a Serializable under the key "screen", which
        // onRestoreInstanceState reads back.
        outState.putSerializable("screen", screen);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs between onStart and onResume, so setScreen in onResume shows the restored
        // value rather than the default from onCreate.
        screen = (Screen) savedInstanceState.getSerializable("screen");
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventLogger.logView(EventLogger.Event.SHOWCASE);

        // The listener only lives between onResume and onPause, so the current user is read
        // directly below to catch any change made while the activity was paused.
        AuthorizationManager.getInstance().addCurrentUserChangeListener(this);

        User currentUser = AuthorizationManager.getInstance().getCurrentUser();

        if (currentUser != null) {
            setDAO(currentUser.getDAO(), true);
        } else {
            setDAO(null, true);
        }
        // Applies both the view visibility and the balance view's button for the remembered
        // screen.
        setScreen(screen);

        showcaseView.onResume();
        favoritesShowcaseView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);

        showcaseView.onPause();
        favoritesShowcaseView.onPause();
    }

    /**
     * Exactly one button is selected and one showcase is visible; the hidden one uses GONE so it
     * takes no layout space.
     */
    private void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == Screen.SHOPS_SHOWCASE) {
            allSegmentButton.setSelected(true);
            favoritesSegmentButton.setSelected(false);

            showcaseView.setVisibility(View.VISIBLE);
            favoritesShowcaseView.setVisibility(View.GONE);
            // The balance view's action follows the screen: notifications on the shops showcase,
            // add-favourites on the favourites one.
            getBalanceView().showNotificationsButton();
        } else {
            allSegmentButton.setSelected(false);
            favoritesSegmentButton.setSelected(true);

            showcaseView.setVisibility(View.GONE);
            favoritesShowcaseView.setVisibility(View.VISIBLE);
            getBalanceView().showAddFavoritesButton();
        }
    }

    /**
     * A null DAO, when there is no current user, clears both showcases instead of leaving the
     * previous user's data shown.
     */
    private void setDAO(UserDAO dao, boolean refresh) {
        if (dao != null) {
            showcaseView.setShowcase(dao.getShowcase());
            favoritesShowcaseView.setShowcase(dao.getFavoritesShowcase());
        } else {
            showcaseView.setShowcase(null);
            favoritesShowcaseView.setShowcase(null);
        }

    }

    @Override
    public void onCurrentUserChanged() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            setDAO(currentUser.getDAO(), true);
        } else {
            setDAO(null, true);
        }
    }
}
