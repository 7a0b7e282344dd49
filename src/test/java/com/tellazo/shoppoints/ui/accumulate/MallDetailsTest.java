/*
 * Builds the mall screen from the intent of the nearby page's second cell and waits until its list
 * holds two cells. It checks the header cell, the shop cell and the intent that clicking the shop
 * starts. It then builds the screen with mall id "99" and expects it to be finishing right after
 * setup.
 */
package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.accumulateTab;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.openPlace;
import static com.tellazo.shoppoints.Screens.placePages;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mall's screen, opened from the nearby list: the mall as header, its shops below; an unknown
 * mall closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MallDetailsTest {

    @Test
    public void mallListsItsShopsAndAnUnknownMallCloses() {
        RootAccumulateActivity root = accumulateTab();
        ShopListView nearby = placePages(root).get(1);
        // Cell 1 of the nearby page is the mall; openPlace gives the intent the mall screen is
        // built from.
        Intent intent = openPlace(nearby, find(nearby, PlaceCell.class).get(1));

        MallDetailsActivity mall = Robolectric.buildActivity(MallDetailsActivity.class, intent).setup().get();
        assertEquals("Central Mall", text(mall, R.id.titleView));
        // The pull-to-refresh wrapper is unwrapped to its inner ListView, where the cells are.
        ListView shops = ((PullToRefreshListView) mall.findViewById(R.id.list)).getRefreshableView();
        // Waits for exactly two cells, the header plus one shop; any other count keeps it waiting.
        waitFor(() -> find(shops, PlaceCell.class).size() == 2);
        List<PlaceCell> cells = find(shops, PlaceCell.class);
        // The header: the mall, its distance from where the list was made.
        assertEquals("Central Mall", cells.get(0).getPlace().getName());
        // The header keeps the 620 m distance the mall shows on the nearby page.
        assertEquals("620 m", text(cells.get(0), R.id.distance));
        assertEquals("Book Nook Central Mall", cells.get(1).getPlace().getName());
        // The click goes through the list with the cell's own list position, so the item handler
        // receives that position; the id passed is 0.
        shops.performItemClick(cells.get(1), shops.getPositionForView(cells.get(1)), 0);
        Intent shop = nextStarted();
        assertEquals(ShopDetailsActivity.class.getName(), shop.getComponent().getClassName());
        // "33" is the id the list's shop cell passes to the shop screen.
        assertEquals("33", shop.getStringExtra("shop_id"));

        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), MallDetailsActivity.class)
                .putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, "99");
        // For a mall id the screen cannot find, isFinishing is already true right after setup.
        assertTrue(Robolectric.buildActivity(MallDetailsActivity.class, unknown).setup().get().isFinishing());
    }
}
