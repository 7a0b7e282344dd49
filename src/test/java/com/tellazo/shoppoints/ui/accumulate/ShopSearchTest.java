package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.pageindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The search page: typed text finds shops and malls near the device, nearest first; text matching
 * nothing says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest {

    @Test
    public void typedTextFindsNearestPlacesAndNoMatchSaysSo() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        moveTo(55.7577, 37.6136);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        RootAccumulateActivity root = tabChild(tabs, "accumulate", RootAccumulateActivity.class);

        // Two taps right of the titles: nearby, map, search.
        TitlePageIndicator indicator = (TitlePageIndicator) root.findViewById(R.id.pageIndicator);
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, indicator.getWidth() - 1, 1, 0));
        indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, indicator.getWidth() - 1, 1, 0));
        SearchView search = find(root.getWindow().getDecorView(), SearchView.class).get(0);
        ListView results = (ListView) search.findViewById(R.id.list);

        ((EditText) search.findViewById(R.id.searchField)).setText("book");
        waitFor(() -> results.getAdapter().getCount() == 2);
        waitFor(() -> find(results, PlaceCell.class).size() == 2);
        List<PlaceCell> cells = find(results, PlaceCell.class);
        assertEquals("Book Nook Central Mall", cells.get(0).getPlace().getName());
        assertEquals("634 m", ((TextView) cells.get(0).findViewById(R.id.distance)).getText().toString());
        assertEquals("Book Nook Pokrovka", cells.get(1).getPlace().getName());

        // A found shop opens its screen.
        results.performItemClick(cells.get(1), 1, 0);
        Intent shop = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShopDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("34", shop.getStringExtra("shop_id"));

        ((EditText) search.findViewById(R.id.searchField)).setText("bakery");
        View loading = search.findViewById(R.id.loadingContainer);
        waitFor(() -> loading.isShown() && texts(loading).contains("Nothing found for \"bakery\""));
        assertEquals(0, results.getAdapter().getCount());
    }

    private static void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Starts a tab's activity with the intent the tab bar gave its tab, as a child of the tab bar. */
    private static <T extends Activity> T tabChild(TabBarActivity tabs, String tag, Class<T> type) {
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag(tag));
        ActivityController<T> controller = Robolectric.buildActivity(type, spec.getContentAsIntent());
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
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
}
