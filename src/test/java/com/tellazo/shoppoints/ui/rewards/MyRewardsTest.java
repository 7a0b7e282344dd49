/*
 * Follows the purchased-rewards segment of the rewards tab, from a device not yet registered to a
 * user holding two bought rewards. While the server is on maintenance, the tab shows a waiting
 * text. Advancing the main looper lets registration go through, and the empty-list text follows.
 * The test then registers a user, confirms the email, adds points through the backend and buys two
 * rewards in a fixed order. Last, it opens each grid cell: one details screen shows a plain code,
 * the other an EAN-13 barcode that is decoded and compared, plus the mailed text.
 */
package com.tellazo.shoppoints.ui.rewards;

import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.tabChild;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.confirmLatest;
import static com.tellazo.shoppoints.TestBackend.reward;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.user;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.PurchasedReward;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.pulltorefresh.PullToRefreshGridView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyRewardsTest {

    @Test
    public void emptyUntilBoughtThenEachRewardShowsItsCodeAndDelivery() throws Exception {
        server();
        // The tab opens before the device is registered (the server is on maintenance): it waits.
        server().setMaintenance(true);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // tabChild gives the activity hosted under the 'spend' tab.
        RewardsActivity rewards = tabChild(tabs, "spend", RewardsActivity.class);
        rewards.findViewById(R.id.mySegmentButton).performClick();
        assertEquals(View.GONE, rewards.findViewById(R.id.allRewardsView).getVisibility());
        View my = rewards.findViewById(R.id.myRewardsView);
        ViewGroup loadingText = my.findViewById(R.id.loadingText);
        // The first child of loadingText carries the message.
        assertEquals(rewards.getString(R.string.REGISTRATION_WAITING), text(loadingText.getChildAt(0)));
        // Registration is retried; once it is through, the tab shows the new user's list.
        server().setMaintenance(false);
        // Advancing the main looper by ten seconds runs the delayed retry now that the server
        // answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> rewards.getString(R.string.NO_PURCHASED_REWARDS).equals(text(loadingText.getChildAt(0))));

        waitFor(() -> user() != null && user().getPromoCode() != null);
        AuthorizationManager.getInstance().register(null, "cat@example.com", "secret", "Cat", "Fox", User.Sex.UNKNOWN, Long.MIN_VALUE);
        waitFor(() -> !user().isAnonymous());
        confirmLatest(user());
        // Adds points on the backend. The profile refresh then lets the client see the new balance
        // and the confirmed email.
        server().backend().addPoints(user().getUserId(), 300);
        user().refreshProfile(null);
        waitFor(user()::isEmailConfirmed);

        Reward certificate = reward("41", "51"), mug = reward("41", "52");
        user().buyReward(null, certificate, certificate.getOptions().get(0));
        // Waiting until the first purchase is stored before buying the second fixes their order,
        // and the latest-first grid checks below depend on that order.
        waitFor(() -> user().getDAO().getPurchasedRewards().getItems().size() == 1);
        user().buyReward(null, mug, mug.getOptions().get(0));
        GridView grid = ((PullToRefreshGridView) my.findViewById(R.id.grid)).getRefreshableView();
        // Two cells fill the row, so the empty cell that padded the single one is gone.
        waitFor(() -> grid.getChildCount() == 2 && grid.getChildAt(1) instanceof RewardCell);
        assertEquals(View.GONE, my.findViewById(R.id.loadingContainer).getVisibility());

        // The latest comes first: the mug, whose code is shown as text, with nothing sent.
        PurchasedRewardDetailsActivity mugDetails = open(grid.getChildAt(0));
        // The purchase travels in the intent as a serializable extra, and this copy supplies the
        // expected code.
        PurchasedReward boughtMug = (PurchasedReward) mugDetails.getIntent().getSerializableExtra("purchased_reward");
        assertEquals("Coffee mug", text(mugDetails.findViewById(R.id.rewardTitleView)));
        assertEquals(View.GONE, mugDetails.findViewById(R.id.barcodeContainer).getVisibility());
        assertEquals(boughtMug.getCode(), text(mugDetails.findViewById(R.id.codeText)));
        assertEquals(View.GONE, mugDetails.findViewById(R.id.certDeliveryView).getVisibility());

        // The certificate: an EAN-13 barcode of its code, which was mailed.
        PurchasedRewardDetailsActivity certDetails = open(grid.getChildAt(1));
        String code = ((PurchasedReward) certDetails.getIntent().getSerializableExtra("purchased_reward")).getCode();
        assertEquals(View.GONE, certDetails.findViewById(R.id.codeContainer).getVisibility());
        // The barcode is read back as a bitmap from the image's drawable.
        Bitmap barcode = ((BitmapDrawable) ((ImageView) certDetails.findViewById(R.id.barcodeView)).getDrawable()).getBitmap();
        Result read = read(barcode);
        assertEquals(BarcodeFormat.EAN_13, read.getBarcodeFormat());
        assertEquals(code, read.getText());
        // The readable line is the first digit, two spaces, digits 2 to 7, two spaces, digits 8 to
        // 13, then four spaces. For the code 1234567890128 it reads '1  234567  890128    '.
        assertEquals(code.charAt(0) + "  " + code.substring(1, 7) + "  " + code.substring(7) + "    ",
                text(certDetails.findViewById(R.id.barcodeText)));
        assertEquals("The certificate has been sent to your email", text(certDetails.findViewById(R.id.certDeliveryView)));
        assertEquals(View.GONE, certDetails.findViewById(R.id.pinDeliveryView).getVisibility());
        JSONArray mails = server().backend().outbox(user().getUserId());
        // The certificate mail is the second message in the user's outbox and ends with the code.
        assertEquals("Gift certificate, 500 rub: " + code, mails.getJSONObject(1).getString("text"));
    }

    private static PurchasedRewardDetailsActivity open(View cell) {
        cell.performClick();
        // The details screen is built from the intent the cell click started.
        return Robolectric.buildActivity(PurchasedRewardDetailsActivity.class, nextStarted()).setup().get();
    }

    private static Result read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills one ARGB int per pixel, row by row, with the stride equal to the width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing binarizes the luminance and tries its formats. decode throws NotFoundException
        // when it finds no barcode, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    }
}
