/*
 * Walks the showcase tab against the test backend, with the device placed at fixed coordinates. It
 * reads the nearby shop cells and opens an offer tile, then loads a shop network's offers. It then
 * switches to favourites and adds that network through AddFavoritesActivity. Last, it checks that
 * the network's cell and tiles appear and open OffersListActivity. Each screen is built from the
 * intent the previous click started, so the steps must run in this order.
 */
package com.tellazo.shoppoints.ui.showcase;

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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.ShopNetwork;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.accumulate.OfferPageMiniView;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;
import com.tellazo.shoppoints.ui.favorite.AddFavoritesActivity;
import com.tellazo.shoppoints.ui.favorite.ShopNetworkCell;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The showcase tab: nearby shops with their offers, the favourites segment (empty until a network is
 * added from its footer), and an offer tile opening the offers of its shop or network on that offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {

    @Test
    public void nearbyAndFavouriteOffersOpenTheChosenOffer() {
        server();
        // The device user must exist before the tab asks for nearby shops.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        // moveTo sets the device location, and the distances below are measured from this point.
        moveTo(55.7577, 37.6136);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        ShowcaseActivity showcase = tabChild(tabs, "showcase", ShowcaseActivity.class);

        // All: shops near the device with their offers, nearest first.
        View all = showcase.findViewById(R.id.showcaseView);
        // Only the first two cells are checked, so at least two are needed.
        waitFor(() -> find(all, ShowcaseCell.class).size() >= 2);
        ShowcaseCell first = find(all, ShowcaseCell.class).get(0), second = find(all, ShowcaseCell.class).get(1);
        assertEquals("Coffee Corner Tverskaya", text(first, R.id.titleView));
        // The first shop stands at the device location, hence 0 m.
        assertEquals("0 m", text(first, R.id.subtitleView));
        assertEquals("Book Nook Central Mall", text(second, R.id.titleView));
        assertEquals("634 m", text(second, R.id.subtitleView));
        List<OfferPageMiniView> tiles = find(first, OfferPageMiniView.class);
        assertEquals(3, tiles.size());
        // The third tile of the first shop must open offer 105 of shop 31.
        tiles.get(2).performClick();
        Intent offer = nextStarted();
        assertEquals(OffersListActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("31", offer.getStringExtra("shop_id"));
        // getIntExtra falls back to 0 when the extra is absent, so that default would fail this
        // check.
        assertEquals(105, offer.getIntExtra("specific_offer_id", 0));

        // The shops' network is known by its id alone so far: no showcase offers yet, and its offers load.
        ShopNetwork coffeeNetwork = AuthorizationManager.getInstance().getCurrentUser().getDAO().getShopNetwork("11");
        assertTrue(coffeeNetwork.getShowcaseOffers().isEmpty());
        coffeeNetwork.updateOffers();
        // Waits until the load has filled the network's offer cache, before the favourites steps.
        waitFor(coffeeNetwork::hasOffersCache);

        // Favourites: none yet, the footer says so; its button leads to the networks.
        View favorites = showcase.findViewById(R.id.favoritesShowcaseView);
        showcase.findViewById(R.id.favoritesSegmentButton).performClick();
        assertEquals(View.GONE, all.getVisibility());
        // The favourites segment hides the all view and shows the tab bar's add-favourites button.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.addFavoritesButton).getVisibility());
        // The footer appears only after loading, so the test waits for its title to be shown.
        waitFor(() -> favorites.findViewById(R.id.noFavoritesTitle).isShown());
        favorites.findViewById(R.id.addButton).performClick();
        Intent add = nextStarted();
        assertEquals(AddFavoritesActivity.class.getName(), add.getComponent().getClassName());

        // Coffee Corner picked and done: its offers come up under the network's name.
        AddFavoritesActivity networks = Robolectric.buildActivity(AddFavoritesActivity.class, add).setup().get();
        ListView list = ((PullToRefreshListView) networks.findViewById(R.id.list)).getRefreshableView();
        // Two networks are listed, and Coffee Corner comes first.
        waitFor(() -> find(list, ShopNetworkCell.class).size() == 2);
        ShopNetworkCell coffee = find(list, ShopNetworkCell.class).get(0);
        assertEquals("Coffee Corner", text(coffee, R.id.titleView));
        // performItemClick goes through the list's item-click handling, as a tap on that row
        // would.
        list.performItemClick(coffee, list.getPositionForView(coffee), 0);
        networks.findViewById(R.id.doneContainer).performClick();
        // Done saves the choice, and the favourites view fills with one cell.
        waitFor(() -> find(favorites, ShowcaseCell.class).size() == 1);
        ShowcaseCell network = find(favorites, ShowcaseCell.class).get(0);
        assertEquals("Coffee Corner", text(network, R.id.titleView));
        // A network cell shows no distance, so its subtitle is hidden.
        assertEquals(View.GONE, network.findViewById(R.id.subtitleView).getVisibility());
        assertTrue(!favorites.findViewById(R.id.noFavoritesTitle).isShown());
        tiles = find(network, OfferPageMiniView.class);
        assertEquals(2, tiles.size());
        // The second tile must open offer 902 of network 11.
        tiles.get(1).performClick();
        offer = nextStarted();
        assertEquals("11", offer.getStringExtra("network_id"));
        assertEquals(902, offer.getIntExtra("specific_offer_id", 0));

        // The network's offers open on the chosen one; a network has no place on the map.
        OffersListActivity offers = Robolectric.buildActivity(OffersListActivity.class, offer).setup().get();
        ViewPager pager = (ViewPager) offers.findViewById(R.id.topView).findViewById(R.id.contentContainer);
        // The pager fills when the network's offers arrive, giving three pages.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals("Coffee Corner", text(offers.findViewById(R.id.activityBar), R.id.titleView));
        // The top view shows the name of the chosen offer.
        assertEquals("Coffee beans 250 g", text(offers.findViewById(R.id.topView), R.id.offerName));
        assertEquals(View.GONE, ((ViewGroup) offers.findViewById(R.id.buttonsContainer)).getChildAt(0).getVisibility());
    }
}
