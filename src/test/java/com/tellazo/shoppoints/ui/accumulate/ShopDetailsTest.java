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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;

import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shop's card opened from the nearby list: logo, points progress, offers, contacts, description,
 * the favourite star that the favourites page follows (and, after a logout, the new user's), a card
 * without contacts or description, and one whose offers the backend cannot give.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailsTest {

    @Test
    public void shopCardShowsTheShopAndItsStarChangesTheFavourites() {
        RootAccumulateActivity root = accumulateTab();
        // A 1024-pixel photo kept on disk is too big to read back through a cursor window once it has left
        // memory: it is fetched again from the backend, and the loads after it (the logo below) go on.
        String photoUrl = Consts.BASE_CLOUD_URL + "/icons/network2_1024x1024";
        Bitmap photo = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        // Seeded random pixels give the same bytes on every run and no uniform areas that would
        // make the stored photo small.
        photo.setPixels(new Random(1).ints(1024 * 1024).toArray(), 0, 1024, 0, 0, 1024, 1024);
        ImagesCache.getInstance().storeImage(photoUrl, photo);
        // Ten more entries are stored after the photo. The photo then has to be read back from
        // disk or fetched again, not served from memory.
        for (int i = 0; i < 10; i++) {
            ImagesCache.getInstance().storeImage(photoUrl + i, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        Bitmap[] loaded = new Bitmap[1];
        ImagesCache.getInstance().loadImage(photoUrl, new ImagesCache.OnImageLoadedListener() {
            public void imageLoaded(String url, Bitmap image) { loaded[0] = image; }
            public void imageError(String url, int errorCode) { }
        });
        waitFor(() -> loaded[0] != null);
        // The load must still deliver the full 1024-pixel photo, not fail or return the small
        // images stored after it.
        assertEquals(1024, loaded[0].getWidth());

        List<ShopListView> pages = placePages(root);
        // The places pages start with the favourites, then nearby. The favourites page is kept to
        // watch the star's effect.
        ShopListView favorites = pages.get(0), nearby = pages.get(1);
        Intent intent = openPlace(nearby, find(nearby, PlaceCell.class).get(0));

        ShopDetailsActivity shop = Robolectric.buildActivity(ShopDetailsActivity.class, intent).setup().get();
        assertEquals("Coffee Corner Tverskaya", text(shop, R.id.nameView));
        // A new user has collected nothing. 145 is the total shown for this shop.
        assertEquals("Collected 0 of 145 points", text(shop, R.id.pointsProgressDescription));
        // The offers strip: the shop's three scan offers (getTerms), and the logo from the backend.
        ViewGroup strip = (ViewGroup) shop.findViewById(R.id.offersContainer).findViewById(R.id.contentContainer);
        waitFor(() -> strip.getChildCount() == 3 && ((OfferPageMiniView) strip.getChildAt(2)).isLoaded());
        ImageView logo = (ImageView) shop.findViewById(R.id.logoView);
        // The logo counts as loaded once its bitmap is 80 dp wide in pixels, which is the size the
        // card gives it.
        waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == DIPConvertor.dptopx(80));
        strip.getChildAt(2).performClick();
        Intent offer = nextStarted();
        assertEquals(OffersListActivity.class.getName(), offer.getComponent().getClassName());
        // The third tile opens the offers list positioned on offer 105.
        assertEquals(105, offer.getIntExtra("specific_offer_id", 0));

        // Contacts call and open the site; the description is shown as a page.
        shop.findViewById(R.id.contactPhoneView).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+74951112233", call.getDataString());
        shop.findViewById(R.id.contactUrlView).performClick();
        assertEquals("http://coffee.example", nextStarted().getDataString());
        WebView description = (WebView) shop.findViewById(R.id.descriptionContainer).findViewById(R.id.descriptionView);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Coffee and pastries"));

        // Points for a walk-in lead to the instructions, the other points to the offers.
        List<PointsProgressView> progress = find(shop.findViewById(R.id.pointsProgressContainer), PointsProgressView.class);
        // The first progress entry is the walk-in one and opens the instructions. The second opens
        // the shop's offers.
        progress.get(0).performClick();
        Intent walkin = nextStarted();
        WalkinInstructionsActivity instructions = Robolectric.buildActivity(WalkinInstructionsActivity.class, walkin).setup().get();
        // action2 switches the instructions to their second page.
        instructions.findViewById(R.id.action2).performClick();
        assertEquals(instructions.getString(R.string.instructions_title_2), text(instructions, R.id.instructionTitle));
        progress.get(1).performClick();
        assertEquals("31", nextStarted().getStringExtra("shop_id"));

        // The star adds the shop's network to the favourites; leaving the card updates that page.
        ViewGroup buttons = (ViewGroup) shop.findViewById(R.id.buttonsContainer);
        // The add and remove buttons sit in fixed places, and only one of them is visible at a
        // time.
        View add = buttons.getChildAt(0), remove = buttons.getChildAt(1);
        assertEquals(View.GONE, remove.getVisibility());
        add.performClick();
        waitFor(() -> remove.getVisibility() == View.VISIBLE);
        // Adding shows a dialog. It is dismissed before the card finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shop.finish();
        // The star covers the whole network, so both of its shops appear, Tverskaya first.
        waitFor(() -> find(favorites, PlaceCell.class).size() == 2);
        assertEquals("Coffee Corner Tverskaya", find(favorites, PlaceCell.class).get(0).getPlace().getName());
        assertEquals("Coffee Corner Arbat", find(favorites, PlaceCell.class).get(1).getPlace().getName());

        // A second visit takes it off again.
        shop = Robolectric.buildActivity(ShopDetailsActivity.class, intent).setup().get();
        buttons = (ViewGroup) shop.findViewById(R.id.buttonsContainer);
        // The shop is already a favourite on the second visit, so only the remove button is
        // visible.
        assertEquals(View.GONE, buttons.getChildAt(0).getVisibility());
        buttons.getChildAt(1).performClick();
        shop.finish();
        waitFor(() -> find(favorites, PlaceCell.class).isEmpty() && favorites.findViewById(R.id.noFavoritesTitle).isShown());

        // Coffee Corner Arbat's offers, never loaded, while the backend is down: the card gives the reason
        // after the first refusal, without asking again.
        intent.putExtra(ShopDetailsActivity.INTENT_PARAM_SHOP_ID, "32");
        // offerLoadFailures counts refused offer requests for shop 32. Exactly 1 shows the card
        // did not ask again.
        int[] failures = offerLoadFailures("32");
        ShopDetailsActivity down = Robolectric.buildActivity(ShopDetailsActivity.class, intent).setup().get();
        ViewGroup loadingText = down.findViewById(R.id.loadingText);
        waitFor(() -> down.getString(R.string.SERVER_ON_MAINTANCE).equals(text(loadingText.getChildAt(0))));
        assertEquals(1, failures[0]);
        // Maintenance is switched off so the next card for the same shop loads normally.
        server().setMaintenance(false);

        // Coffee Corner Arbat has neither phone, site nor description: only its address is shown.
        ShopDetailsActivity arbat = Robolectric.buildActivity(ShopDetailsActivity.class, intent).setup().get();
        // The card's content has loaded once its container holds a single child.
        waitFor(() -> ((ViewGroup) arbat.findViewById(R.id.contentContainer)).getChildCount() == 1);
        assertEquals(View.GONE, arbat.findViewById(R.id.contactPhoneView).getVisibility());
        assertEquals(View.GONE, arbat.findViewById(R.id.contactUrlView).getVisibility());
        assertEquals("Arbat st. 12", text(arbat, R.id.contactAddressView));
        assertEquals(View.GONE, arbat.findViewById(R.id.descriptionContainer).getVisibility());

        // Its star, then a logout: the favourites page follows the new user, who has none.
        ViewGroup arbatButtons = (ViewGroup) arbat.findViewById(R.id.buttonsContainer);
        arbatButtons.getChildAt(0).performClick();
        waitFor(() -> arbatButtons.getChildAt(1).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().dismiss();
        arbat.finish();
        waitFor(() -> find(favorites, PlaceCell.class).size() == 2);
        User before = user();
        AuthorizationManager.getInstance().logout(root.getParent(), false, null);
        // Logout replaces the user asynchronously. A non-null user that differs from the old
        // instance is the new one.
        waitFor(() -> user() != null && user() != before);
        waitFor(() -> find(favorites, PlaceCell.class).isEmpty() && favorites.findViewById(R.id.noFavoritesTitle).isShown());
    }
}
