package com.tellazo.shoppoints.ui.map;

import static com.tellazo.shoppoints.Screens.accumulateTab;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.android.maps.MapView;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.ui.accumulate.MallDetailsActivity;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;
import com.tellazo.shoppoints.ui.accumulate.PlaceCell;
import com.tellazo.shoppoints.ui.accumulate.RootAccumulateActivity;
import com.tellazo.shoppoints.ui.accumulate.ShopDetailsActivity;
import com.tellazo.utils.pageindicator.TitlePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pins of places on the map page of the accumulate tab and on the map screen that a shop, a mall and
 * an offer open: a tap on a pin shows its popup, which leads to the shop's screen only where details
 * are allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopMapTest {

    @Test
    public void pinsPopupsAndTheMapScreenFromShopMallAndOffer() {
        RootAccumulateActivity root = accumulateTab();
        // At least three place cells mean the nearby list has loaded before the map page is
        // opened.
        waitFor(() -> find(root.getWindow().getDecorView(), PlaceCell.class).size() >= 3);

        // Right of the titles: from the nearby list to the map; its centre and zoom are the page's own.
        TitlePageIndicator indicator = (TitlePageIndicator) root.findViewById(R.id.pageIndicator);
        // A lone UP at the rightmost pixel of the indicator, just below its top edge, stands for a
        // tap to the right of the titles.
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, indicator.getWidth() - 1, 1, 0));
        MapView map = find(root.getWindow().getDecorView(), MapView.class).get(0);
        // The places overlay is the map's first overlay. Four pins are expected once the page has
        // loaded its places.
        PlacesOverlay pins = (PlacesOverlay) map.getOverlays().get(0);
        waitFor(() -> pins.size() == 4);

        // The pin of Coffee Corner Tverskaya: its popup names the shop and opens the shop's screen.
        tap(map, 55750000, 37610000, 12, 55757700, 37613600);
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Coffee Corner Tverskaya", text(popup.getContentView(), R.id.title));
        assertEquals("Tverskaya st. 7", text(popup.getContentView(), R.id.address));
        // Clicking the popup closes it and starts the shop details for shop "31". The map itself
        // does not forbid details.
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
        Intent details = nextStarted();
        assertEquals(ShopDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("31", details.getStringExtra(ShopDetailsActivity.INTENT_PARAM_SHOP_ID));

        // The map is centred on the pin now; a tap beside every pin closes a popup.
        tap(map, 55757700, 37613600, 12, 55757700, 37613600);
        popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This point lies away from every pin. The tap there must close the popup just opened.
        tap(map, 55757700, 37613600, 12, 55700000, 37500000);
        assertFalse(popup.isShowing());

        // The shop's address opens the map screen with the shop alone; its popup leads nowhere.
        ShopDetailsActivity shop = Robolectric.buildActivity(ShopDetailsActivity.class, details).setup().get();
        shop.findViewById(R.id.contactAddressView).performClick();
        MapActivity shopMap = open(nextStarted());
        assertEquals("Coffee Corner Tverskaya", text(shopMap.findViewById(R.id.activityBar), R.id.titleView));
        MapView view = find(shopMap.getWindow().getDecorView(), MapView.class).get(0);
        // The shop's map opens centred on the shop at zoom 16, so only the 10 px lift moves the
        // tap off the centre.
        tap(view, 55757700, 37613600, 16, 55757700, 37613600);
        popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().performClick();
        // That map was opened with "disallow_details", so the popup click starts nothing.
        assertNull(nextStarted());

        // The mall's header opens the map screen with the mall.
        Intent mallIntent = new Intent(RuntimeEnvironment.getApplication(), MallDetailsActivity.class)
                .putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, "21");
        MallDetailsActivity mall = Robolectric.buildActivity(MallDetailsActivity.class, mallIntent).setup().get();
        // The mall screen's first place cell is its header.
        find(mall.getWindow().getDecorView(), PlaceCell.class).get(0).performClick();
        MapActivity mallMap = open(nextStarted());
        assertEquals("Central Mall", text(mallMap.findViewById(R.id.activityBar), R.id.titleView));
        assertEquals("Nikolskaya st. 10", text(mallMap.findViewById(R.id.activityBar), R.id.addressView));

        // The shop's offers have a map button too.
        Intent offersIntent = new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class)
                .putExtra(OffersListActivity.INTENT_PARAM_SHOP_ID, "31");
        OffersListActivity offers = Robolectric.buildActivity(OffersListActivity.class, offersIntent).setup().get();
        ViewGroup buttons = (ViewGroup) offers.findViewById(R.id.buttonsContainer);
        // The first button of the offers screen opens the map.
        buttons.getChildAt(0).performClick();
        MapActivity offerMap = open(nextStarted());
        // The offers' map shows the one shop alone.
        assertEquals(1, ((PlacesOverlay) find(offerMap.getWindow().getDecorView(), MapView.class).get(0).getOverlays().get(0)).size());
    }

    /** Taps 10 px above a point (inside its pin), on the stand-in's linear projection around the centre. */
    private static void tap(MapView map, int centerLatE6, int centerLngE6, int zoom, int latE6, int lngE6) {
        // 256 px per tile times 2^zoom tiles span 360° of longitude, which is 360e6 E6 units. At
        // zoom 12 that is 1048576 / 360e6, about 0.0029127 px per unit. At zoom 16 it is 16 times
        // more.
        double scale = 256.0 * (1 << zoom) / 360e6;
        float x = (float) (map.getWidth() / 2 + (lngE6 - centerLngE6) * scale);
        // Screen y grows downwards while latitude grows northwards, hence the minus. The final 10
        // px lifts the tap off the point into the body of its pin.
        float y = (float) (map.getHeight() / 2 - (latE6 - centerLatE6) * scale) - 10;
        // A DOWN and an UP at the same spot make one tap. Both carry event time 0.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Every map screen opened from a shop, a mall or offers must be MapActivity with
     * "disallow_details" set to true.
     */
    private static MapActivity open(Intent intent) {
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("disallow_details", false));
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }
}
