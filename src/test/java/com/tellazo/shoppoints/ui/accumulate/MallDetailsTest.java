package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.moveTo;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.tabChild;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.ui.TabBarActivity;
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
        Intent intent = nextStarted();

        MallDetailsActivity mall = Robolectric.buildActivity(MallDetailsActivity.class, intent).setup().get();
        assertEquals("Central Mall", text(mall, R.id.titleView));
        ListView shops = ((PullToRefreshListView) mall.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> find(shops, PlaceCell.class).size() == 2);
        List<PlaceCell> cells = find(shops, PlaceCell.class);
        // The header: the mall, its distance from where the list was made.
        assertEquals("Central Mall", cells.get(0).getPlace().getName());
        assertEquals("620 m", text(cells.get(0), R.id.distance));
        assertEquals("Book Nook Central Mall", cells.get(1).getPlace().getName());
        shops.performItemClick(cells.get(1), shops.getPositionForView(cells.get(1)), 0);
        Intent shop = nextStarted();
        assertEquals(ShopDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("33", shop.getStringExtra("shop_id"));

        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), MallDetailsActivity.class)
                .putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, "99");
        assertTrue(Robolectric.buildActivity(MallDetailsActivity.class, unknown).setup().get().isFinishing());
    }
}
