package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.accumulateTab;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.openPlace;
import static com.tellazo.shoppoints.Screens.placePages;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.offerLoadFailures;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.user;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.PageControl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A shop's offers, opened from a tile of its card: pages through the offers and the check-in page,
 * details come up on a swipe where an offer has them, and an offer is shared; offers the backend
 * cannot give show its reason.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersListTest {

    @Test
    public void pagesThroughOffersShowsDetailsOnSwipeAndShares() {
        RootAccumulateActivity root = accumulateTab();
        ShopListView nearby = placePages(root).get(1);
        ShopDetailsActivity card = Robolectric.buildActivity(ShopDetailsActivity.class,
                openPlace(nearby, find(nearby, PlaceCell.class).get(0))).setup().get();
        ViewGroup strip = (ViewGroup) card.findViewById(R.id.offersContainer).findViewById(R.id.contentContainer);
        // Three tiles, with the first one loaded before it is tapped.
        waitFor(() -> strip.getChildCount() == 3 && ((OfferPageMiniView) strip.getChildAt(0)).isLoaded());
        strip.getChildAt(0).performClick();

        // The chosen offer first; three scan offers and, somewhere in the second half, the check-in page.
        OffersListActivity offers = Robolectric.buildActivity(OffersListActivity.class, nextStarted()).setup().get();
        ViewPager pager = (ViewPager) offers.findViewById(R.id.topView).findViewById(R.id.contentContainer);
        // Four pages: three offers and the check-in page.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals("Coffee Corner Tverskaya", text(offers.findViewById(R.id.activityBar), R.id.titleView));
        assertEquals("Espresso blend", text(offers, R.id.offerName));
        assertEquals(4, ((PageControl) offers.findViewById(R.id.pageControl)).getPagesCount());
        List<String> names = new ArrayList<String>();
        ViewGroup bar = (ViewGroup) offers.findViewById(R.id.buttonsContainer);
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            names.add(text(offers, R.id.offerName));
            // Nothing to share on the check-in page.
            assertEquals(names.get(i).equals(offers.getString(R.string.shop_points_for_checkin)), bar.getChildAt(1).getVisibility() == View.GONE);
        }
        // Index 2 or 3 of the four pages, which is the second half.
        assertTrue(names.indexOf(offers.getString(R.string.shop_points_for_checkin)) >= 2);
        names.remove(offers.getString(R.string.shop_points_for_checkin));
        // Without the check-in page the offers keep their order, with the chosen one first.
        assertEquals(Arrays.asList("Espresso blend", "Cheesecake", "Receipt QR"), names);
        pager.setCurrentItem(1);
        assertEquals("Cheesecake", text(offers, R.id.offerName));
        // The page control follows the pager's current page.
        assertEquals(1, ((PageControl) offers.findViewById(R.id.pageControl)).getSelectedPage());

        // Cheesecake has no details: a swipe leaves the page as it is.
        swipeUp(offers.findViewById(R.id.offerName));
        // No content was ever loaded into the details web view.
        assertNull(shadowOf(description(offers)).getLastLoadDataWithBaseURL());

        // The espresso blend's details come up on a swipe.
        pager.setCurrentItem(0);
        swipeUp(offers.findViewById(R.id.offerName));
        assertTrue(shadowOf(description(offers)).getLastLoadDataWithBaseURL().data.contains("Two scans per customer."));

        // Sharing to another app sends the offer, the shop and the offer's summary.
        bar.getChildAt(1).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        ListView targets = find(share.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(4, targets.getCount());
        // Row 3 is the last of the four, "Other".
        targets.performItemClick(targets.getChildAt(3), 3, 3);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Expected text: offer name, " at ", shop name, ": ", then the offer's summary.
        assertEquals("Espresso blend at Coffee Corner Tverskaya: Scan twice, once an hour",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // A shop whose offers were never loaded, while the backend is down: the screen says so after
        // the first refusal, without asking again.
        int[] failures = offerLoadFailures("32");
        OffersListActivity arbat = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(offers, OffersListActivity.class).putExtra("shop_id", "32")).setup().get();
        ViewGroup loadingText = arbat.findViewById(R.id.loadingText);
        // The maintenance text appears as the first child of loadingText.
        waitFor(() -> arbat.getString(R.string.SERVER_ON_MAINTANCE).equals(text(loadingText.getChildAt(0))));
        assertEquals(1, failures[0]);
        // Maintenance is switched off at the end so it does not carry past this test.
        server().setMaintenance(false);
    }

    /** A finger moving up the screen, quickly: the list's "swipe down" to the details. */
    private static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        // Y falls from 200 to 50 within 30 ms, a quick upward fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 50, 0));
        // Idle 10 ms so the main looper runs whatever the swipe posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static WebView description(OffersListActivity offers) {
        // The details web view is inside the bottom view.
        return (WebView) offers.findViewById(R.id.bottomView).findViewById(R.id.descriptionView);
    }
}
