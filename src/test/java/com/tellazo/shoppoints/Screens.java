package com.tellazo.shoppoints;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.social;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.accumulate.BonusPageView;
import com.tellazo.shoppoints.ui.accumulate.PlaceCell;
import com.tellazo.shoppoints.ui.accumulate.RootAccumulateActivity;
import com.tellazo.shoppoints.ui.accumulate.ShopListView;
import com.tellazo.shoppoints.ui.profile.InputView;
import com.tellazo.shoppoints.ui.rewards.InviteFriendsActivity;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** The app's screens as a user drives them: the device's position, the tabs, views, dialogs and taps. */
public final class Screens {

    private Screens() {
    }

    /** The device's GPS reports the position now. */
    public static void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are set to now, so the fix is current by wall clock and by elapsed
        // realtime.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The network's location provider reports the position now. */
    public static void locateByNetwork(double lat, double lng) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // Only the wall-clock time is set on this fix, unlike in moveTo.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Starts a tab's activity with the intent the tab bar gave its tab, as a child of the tab bar (Robolectric does not). */
    public static <T extends Activity> T tabChild(TabBarActivity tabs, String tag, Class<T> type) {
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        // The tab spec holds the intent the tab bar gave the tab; its shadow exposes it.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag(tag));
        ActivityController<T> controller = Robolectric.buildActivity(type, spec.getContentAsIntent());
        // The parent is set before setup, so the child's onCreate already sees the tab bar as its
        // parent.
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    /** The tab bar's accumulate tab, for a signed-in device standing at Coffee Corner Tverskaya (shop 31). */
    public static RootAccumulateActivity accumulateTab() {
        // The backend starts, and the signed-in user is awaited before the tab bar is built, so
        // the tab starts signed in.
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        // The position is set before the tab bar starts, so it is already there when the screen
        // first asks.
        moveTo(55.7577, 37.6136);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        return tabChild(tabs, "accumulate", RootAccumulateActivity.class);
    }

    /** The accumulate tab's place lists (favourites, nearby), once the nearby one shows three places. */
    public static List<ShopListView> placePages(RootAccumulateActivity root) {
        List<ShopListView> pages = find(root.getWindow().getDecorView(), ShopListView.class);
        // Index 1 is the nearby list. Waiting for three of its PlaceCells means the places have
        // loaded and been laid out.
        waitFor(() -> find(pages.get(1), PlaceCell.class).size() >= 3);
        return pages;
    }

    /** Taps a row of a place list; returns the screen it starts. */
    public static Intent openPlace(ShopListView page, View row) {
        // R.id.list finds the PullToRefreshListView itself, since the inner list's id is cleared;
        // hence the cast and getRefreshableView.
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
        // The position counts the pull header row, as a real click on the row would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return nextStarted();
    }

    /** The invitation screen as the profile opens it, with the user's promo code. */
    public static ActivityController<InviteFriendsActivity> inviteScreen() {
        server();
        social();
        AuthorizationManager auth = AuthorizationManager.getInstance();
        // Waits for the promo code as well, since the intent extra is read from the user straight
        // away.
        waitFor(() -> auth.getCurrentUser() != null && auth.getCurrentUser().getPromoCode() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteFriendsActivity.class)
                .putExtra("promo_code", auth.getCurrentUser().getPromoCode());
        return Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup();
    }

    /** The activity the app started last, taken off Robolectric's list. */
    public static Intent nextStarted() {
        // Takes the intent off the list, so each call gives the next one, or null when none is
        // left.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The views of the type under the view, itself included, in layout order. */
    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first with the parent before its children, so index 0 is the topmost match.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first button under the view that shows the text. */
    public static Button buttonWithText(View view, String text) {
        for (Button button : find(view, Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }

    public static String text(View view) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    public static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The message of one of the app's dialogs; null for a dialog without one. */
    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.messageView);
        return message == null ? null : message.getText().toString();
    }

    /** Once the main looper has run, the message of the app's dialog that shows; null when none shows. */
    public static String alertText() {
        // Idling runs the posted work first, so a dialog shown from a posted runnable is found.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none.
        return dialog == null || !dialog.isShowing() ? null : message(dialog);
    }

    /** Accepts a purchase's confirmation and returns the dialog that answers once the progress is gone. */
    public static Dialog acceptPurchase(Dialog confirm) {
        confirm.findViewById(R.id.positiveButton).performClick();
        String progress = RuntimeEnvironment.getApplication().getString(R.string.ALERT_TITLE_USING_REWARD_IN_PROGRESS);
        // Done once a new dialog has replaced the confirmation and is not the in-progress one.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm && !progress.equals(message(ShadowDialog.getLatestDialog())));
        return ShadowDialog.getLatestDialog();
    }

    /** Enter on the field's keyboard, then the main looper runs. */
    public static void pressEnter(InputView field) {
        ((EditText) field.findViewById(R.id.field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling runs work posted by the editor action, such as dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up at the point of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and point, and the up follows 50 ms later, so it is a
        // tap and not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the points, taps them so they fly to the balance; returns what the screen said they were for. */
    public static String flyPoints(Activity activity) {
        View surface = activity.findViewById(R.id.drawingSurface);
        View overlay = (View) surface.getParent();
        // The overlay is the surface's parent; its visibility shows when the points appear and
        // when they are gone.
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // The text is read before the tap, while the overlay still shows.
        String said = text(overlay, R.id.descriptionView);
        tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
        waitFor(() -> overlay.getVisibility() != View.VISIBLE);
        return said;
    }

    /** Swipes a shop's offers to the one with the name. */
    public static void swipeTo(Activity shop, String offer) {
        ViewPager pager = shop.findViewById(R.id.contentContainer);
        TextView offerName = shop.findViewById(R.id.offerName);
        waitFor(() -> pager.getAdapter() != null);
        // Pages go from 0 upward without animation. Idling after each lets offerName update before
        // it is checked.
        for (int i = 0; !offerName.getText().toString().equals(offer); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Swipes a shop's offers to the check-in page. */
    public static BonusPageView checkInPage(Activity shop) {
        swipeTo(shop, shop.getString(R.string.shop_points_for_checkin));
        return find(shop.findViewById(R.id.contentContainer), BonusPageView.class).get(0);
    }
}
