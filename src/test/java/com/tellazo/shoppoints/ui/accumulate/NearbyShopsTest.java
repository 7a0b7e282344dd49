package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.accumulateTab;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.moveTo;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.openPlace;
import static com.tellazo.shoppoints.Screens.placePages;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.user;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.Updatable;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.favorite.AddFavoritesActivity;
import com.tellazo.utils.pageindicator.TitlePageIndicator;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The accumulate tab's pages: nearby places from the device's position with their distances, the
 * empty favourites page with its footer, and the radar row (and a pull's warning) where the backend
 * has no shops, until the device is back where it has some; a failed update there is not repeated at once.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyShopsTest {

    @Test
    public void nearbyListFavouritesFooterAndRadarOutsideTheCoveredArea() {
        RootAccumulateActivity root = accumulateTab();
        TabBarActivity tabs = (TabBarActivity) root.getParent();

        // The nearby page opens first: places nearest first, a mall in place of the shop inside it.
        List<ShopListView> pages = placePages(root);
        // Page 0 holds the favourites and page 1 the nearby places.
        ShopListView favorites = pages.get(0), nearby = pages.get(1);
        List<PlaceCell> cells = find(nearby, PlaceCell.class);
        assertEquals("Coffee Corner Tverskaya", cells.get(0).getPlace().getName());
        // Under a kilometre the distance is shown in whole metres; above that, in km with one
        // decimal, as in "1.7 km".
        assertEquals("0 m", text(cells.get(0), R.id.distance));
        assertEquals("Central Mall", cells.get(1).getPlace().getName());
        assertEquals("620 m", text(cells.get(1), R.id.distance));
        assertEquals("Coffee Corner Arbat", cells.get(2).getPlace().getName());
        assertEquals("1.7 km", text(cells.get(2), R.id.distance));

        // The mall row opens the mall's screen with the list's centre.
        Intent mall = openPlace(nearby, cells.get(1));
        assertEquals(MallDetailsActivity.class.getName(), mall.getComponent().getClassName());
        assertEquals("21", mall.getStringExtra("mall_id"));
        // The latitude goes as an int in millionths of a degree: 55.7577 × 1,000,000 = 55757700.
        assertEquals(55757700, mall.getIntExtra("lat", 0));

        // A tap on the left of the titles goes to the favourites: none yet, so the footer says so and
        // its button (and the bar's) leads to the networks.
        TitlePageIndicator indicator = (TitlePageIndicator) root.findViewById(R.id.pageIndicator);
        // An ACTION_UP at (1, 1), the far left of the titles, moves to the page before.
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> favorites.findViewById(R.id.noFavoritesTitle).isShown());
        // The tab bar's add-favourites button shows while the favourites page is on screen.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.addFavoritesButton).getVisibility());
        favorites.findViewById(R.id.addButton).performClick();
        assertEquals(AddFavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A minute later, far from every shop (the passive fix the locator keeps listening to), the
        // backend answers LOCATION_NOT_SUPPORTED: the list shows the radar row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Coordinates far from every shop the backend knows.
        moveTo(48.8566, 2.3522);
        // The rate button may not exist yet, so it is checked for null before isShown.
        waitFor(() -> nearby.findViewById(R.id.rateButton) != null && nearby.findViewById(R.id.rateButton).isShown());
        // The radar row replaces every place cell.
        assertTrue(find(nearby, PlaceCell.class).isEmpty());
        nearby.findViewById(R.id.rateButton).performClick();
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The market: URI opens the store's page for this package.
        assertEquals("market://details?id=com.tellazo.shoppoints", rate.getDataString());

        // Pulling the list down asks again, and this time says why it stays empty.
        pull(nearby.findViewById(R.id.list));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(root.getString(R.string.RATE_WARNING), message(ShadowDialog.getLatestDialog()));

        // A minute later, back in covered ground: the places come back in place of the radar row.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        moveTo(55.756, 37.63);
        waitFor(() -> find(nearby, PlaceCell.class).size() >= 3);
        // The radar row may be gone from the tree or only hidden; either passes.
        assertTrue(nearby.findViewById(R.id.rateButton) == null || !nearby.findViewById(R.id.rateButton).isShown());

        // A minute later, a move while the backend is down: the places stay, and the list asks once, not again and again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        server().setMaintenance(true);
        // A one-element array lets the anonymous listener count.
        int[] failures = new int[1];
        Updatable.OnUpdateListener<Place> counter = new Updatable.OnUpdateListener<Place>() {
            public void onUpdateStarted() {
            }

            public void onUpdated(List<Place> items) {
            }

            public void onUpdateFailed(Consts.Error error, String message) {
                failures[0]++;
            }
        };
        // This listener counts only failures of the close-shops list.
        user().getDAO().getCloseShopsList().addOnUpdateListener(counter);
        moveTo(55.7494, 37.5912);
        waitFor(() -> failures[0] > 0);
        // Wait one more second of wall-clock time for any repeated request; exactly one failure
        // must have been seen.
        long later = new Date().getTime() + 1000;
        waitFor(() -> new Date().getTime() > later);
        assertEquals(1, failures[0]);
        // The places loaded earlier stay on screen after the failure.
        assertTrue(find(nearby, PlaceCell.class).size() >= 3);
        server().setMaintenance(false);
    }

    /**
     * A downward drag at x = 100 from y = 10 to y = 400 over 150 ms, ended by a release.
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
