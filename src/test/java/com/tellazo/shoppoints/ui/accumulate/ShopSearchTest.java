/*
 * Opens the accumulate tab, moves the title indicator two pages right to the search page, and
 * types queries into its field. It checks the order and distance of the places found, that a
 * tapped result opens the shop screen with its id, and the empty-result message.
 */
package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.accumulateTab;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.pageindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search page: typed text finds shops and malls near the device, nearest first; text matching
 * nothing says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest {

    @Test
    public void typedTextFindsNearestPlacesAndNoMatchSaysSo() {
        RootAccumulateActivity root = accumulateTab();

        // Two taps right of the titles: nearby, map, search.
        TitlePageIndicator indicator = (TitlePageIndicator) root.findViewById(R.id.pageIndicator);
        // An ACTION_UP at the far right edge advances the indicator by one page. The two taps move
        // from nearby past the map to search.
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, indicator.getWidth() - 1, 1, 0));
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, indicator.getWidth() - 1, 1, 0));
        SearchView search = find(root.getWindow().getDecorView(), SearchView.class).get(0);
        ListView results = (ListView) search.findViewById(R.id.list);

        ((EditText) search.findViewById(R.id.searchField)).setText("book");
        waitFor(() -> results.getAdapter().getCount() == 2);
        // The adapter can report two items before the ListView has laid out their cells, so the
        // rendered cells are awaited separately.
        waitFor(() -> find(results, PlaceCell.class).size() == 2);
        List<PlaceCell> cells = find(results, PlaceCell.class);
        assertEquals("Book Nook Central Mall", cells.get(0).getPlace().getName());
        // Only the nearest result's distance is checked, and the order confirms nearest first.
        assertEquals("634 m", text(cells.get(0), R.id.distance));
        assertEquals("Book Nook Pokrovka", cells.get(1).getPlace().getName());

        // A found shop opens its screen.
        results.performItemClick(cells.get(1), 1, 0);
        Intent shop = nextStarted();
        assertEquals(ShopDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("34", shop.getStringExtra("shop_id"));

        ((EditText) search.findViewById(R.id.searchField)).setText("bakery");
        View loading = search.findViewById(R.id.loadingContainer);
        // A query with no match shows the loading container holding the quoted text instead of
        // results.
        waitFor(() -> loading.isShown() && texts(loading).contains("Nothing found for \"bakery\""));
        assertEquals(0, results.getAdapter().getCount());
    }

    /**
     * Collects the text of every TextView under the view, so a message can be matched wherever the
     * layout places it.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
