package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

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
 * The mall's screen, opened from the nearby list: the mall as header, its shops below; an unknown
 * mall closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MallDetailsTest {

    @Test
    public void mallListsItsShopsAndAnUnknownMallCloses() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        moveTo(55.7577, 37.6136);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        RootAccumulateActivity root = tabChild(tabs, "accumulate", RootAccumulateActivity.class);
        ShopListView nearby = find(root.getWindow().getDecorView(), ShopListView.class).get(1);
        waitFor(() -> find(nearby, PlaceCell.class).size() >= 3);
        PlaceCell mallCell = find(nearby, PlaceCell.class).get(1);
        ListView list = ((PullToRefreshListView) nearby.findViewById(R.id.list)).getRefreshableView();
        list.performItemClick(mallCell, list.getPositionForView(mallCell), 0);
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();

        MallDetailsActivity mall = Robolectric.buildActivity(MallDetailsActivity.class, intent).setup().get();
        assertEquals("Central Mall", ((TextView) mall.findViewById(R.id.titleView)).getText().toString());
        ListView shops = ((PullToRefreshListView) mall.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> find(shops, PlaceCell.class).size() == 2);
        List<PlaceCell> cells = find(shops, PlaceCell.class);
        // The header: the mall, its distance from where the list was made.
        assertEquals("Central Mall", cells.get(0).getPlace().getName());
        assertEquals("620 m", ((TextView) cells.get(0).findViewById(R.id.distance)).getText().toString());
        assertEquals("Book Nook Central Mall", cells.get(1).getPlace().getName());
        shops.performItemClick(cells.get(1), shops.getPositionForView(cells.get(1)), 0);
        Intent shop = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShopDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("33", shop.getStringExtra("shop_id"));

        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), MallDetailsActivity.class)
                .putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, "99");
        assertTrue(Robolectric.buildActivity(MallDetailsActivity.class, unknown).setup().get().isFinishing());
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
