package com.tellazo.shoppoints.ui.favorite;

import static com.tellazo.shoppoints.Screens.accumulateTab;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.accumulate.PlaceCell;
import com.tellazo.shoppoints.ui.accumulate.RootAccumulateActivity;
import com.tellazo.shoppoints.ui.accumulate.ShopListView;
import com.tellazo.utils.pageindicator.TitlePageIndicator;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Choosing favourite networks: search, pick and unpick, the question before changes are discarded,
 * and the picks sent in one batch, which the favourites page follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFavoritesTest {

    @Test
    public void picksAreAskedBeforeDiscardingAndSentInOneBatch() {
        RootAccumulateActivity root = accumulateTab();
        TabBarActivity tabs = (TabBarActivity) root.getParent();
        // A tap on the left of the titles: from the nearby page to the favourites.
        TitlePageIndicator indicator = (TitlePageIndicator) root.findViewById(R.id.pageIndicator);
        // An ACTION_UP at x = 1, the left edge, moves the indicator one page left, from nearby to
        // favourites.
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShopListView favorites = find(root.getWindow().getDecorView(), ShopListView.class).get(0);
        ListView favoriteShops = ((PullToRefreshListView) favorites.findViewById(R.id.list)).getRefreshableView();
        // A new user starts with no favourites, so the empty-page title is shown.
        waitFor(() -> favorites.findViewById(R.id.noFavoritesTitle).getVisibility() == View.VISIBLE);

        // The search field narrows the networks by name.
        AddFavoritesActivity add = open(tabs);
        ListView networks = ((PullToRefreshListView) add.findViewById(R.id.list)).getRefreshableView();
        ViewGroup bar = (ViewGroup) add.findViewById(R.id.buttonsContainer);
        // The bar's first button reveals the search field.
        bar.getChildAt(0).performClick();
        EditText search = (EditText) add.findViewById(R.id.searchField);
        assertTrue(search.isShown());
        // "NOOK" finds "Book Nook", so the name match ignores case.
        search.setText("NOOK");
        waitFor(() -> cells(networks).size() == 1);
        assertEquals("Book Nook", text(cells(networks).get(0), R.id.titleView));
        // An empty search shows all networks again.
        search.setText("");
        waitFor(() -> cells(networks).size() == 2);

        // Picking and unpicking the same network leaves nothing to send.
        pick(networks, 0);
        // The title and the done button show whether any change is pending. A second tap on the
        // same network cancels the first.
        assertEquals(add.getString(R.string.favorite_change), text(add, R.id.titleView));
        assertTrue(add.findViewById(R.id.doneContainer).isShown());
        pick(networks, 0);
        assertEquals(add.getString(R.string.favorite), text(add, R.id.titleView));
        assertFalse(add.findViewById(R.id.doneContainer).isShown());

        // Back with picks asks first: cancel stays, OK leaves without sending.
        pick(networks, 1);
        add.onBackPressed();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.favorite_cancel_changes), message(question));
        // The negative button keeps the screen open with its picks.
        question.findViewById(R.id.negativeButton).performClick();
        assertFalse(add.isFinishing());
        add.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(add.isFinishing());

        // Both networks picked and done: one request for both; the favourites page lists their shops.
        add = open(tabs);
        ListView again = ((PullToRefreshListView) add.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> cells(again).size() == 2);
        pick(again, 0);
        pick(again, 1);
        add.findViewById(R.id.doneContainer).performClick();
        // Done ends editing: the bar shows back again instead of done.
        assertFalse(add.findViewById(R.id.doneContainer).isShown());
        assertTrue(add.findViewById(R.id.backContainer).isShown());
        // add is reassigned later, so the lambda needs its own final copy.
        AddFavoritesActivity sent = add;
        waitFor(sent::isFinishing);
        // Rows are counted without the list's header and footer views. Four shops remain across
        // the two networks.
        waitFor(() -> favoriteShops.getAdapter().getCount() - favoriteShops.getHeaderViewsCount() - favoriteShops.getFooterViewsCount() == 4);
        assertFalse(favorites.findViewById(R.id.noFavoritesTitle).isShown());

        // Unpicking Book Nook takes its shops off the page.
        add = open(tabs);
        ListView last = ((PullToRefreshListView) add.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> cells(last).size() == 2);
        // Tapping a network that is already a favourite unpicks it.
        pick(last, 1);
        add.findViewById(R.id.doneContainer).performClick();
        waitFor(() -> find(favorites, PlaceCell.class).size() == 2);
        for (PlaceCell cell : find(favorites, PlaceCell.class)) {
            assertTrue(cell.getPlace().getName().startsWith("Coffee Corner"));
        }
    }

    /** The tab bar's button beside the favourites page opens the networks. */
    private static AddFavoritesActivity open(TabBarActivity tabs) {
        tabs.findViewById(R.id.addFavoritesButton).performClick();
        Intent intent = nextStarted();
        return Robolectric.buildActivity(AddFavoritesActivity.class, intent).setup().get();
    }

    private static void pick(ListView list, int index) {
        ShopNetworkCell cell = cells(list).get(index);
        // performItemClick needs the view's position in the list, which headers shift, not its
        // index among the cells.
        list.performItemClick(cell, list.getPositionForView(cell), 0);
    }

    private static List<ShopNetworkCell> cells(ListView list) {
        return find(list, ShopNetworkCell.class);
    }
}
