/*
 * Drives a reward's detail screen through every refusal before a purchase. With too few points the
 * button is disabled. An anonymous user is refused and sent to login. An unconfirmed user is sent
 * to the profile. Once the email is confirmed, the purchase takes 100 points locally and on the
 * backend and adds one purchased reward. confirmPurchase accepts the price question and returns
 * the answering dialog.
 */
package com.tellazo.shoppoints.ui.rewards;

import static com.tellazo.shoppoints.Screens.acceptPurchase;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.TestBackend.confirmLatest;
import static com.tellazo.shoppoints.TestBackend.reward;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.user;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.PurchasedReward;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.profile.LoginActivity;
import com.tellazo.shoppoints.ui.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Everything happens on one RewardDetailsActivity; the button's state follows the current user as
 * it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyRewardTest {

    @Test
    public void refusedWithoutPointsOrASignedUpConfirmedUserThenBought() throws Exception {
        server();
        // A promo code on the user marks its profile as loaded.
        waitFor(() -> user() != null && user().getPromoCode() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardDetailsActivity.class)
                .putExtra(BaseRewardActivity.INTENT_PARAM_REWARD, reward("41", "51"));
        RewardDetailsActivity details = Robolectric.buildActivity(RewardDetailsActivity.class, intent).setup().get();
        Button get = details.findViewById(R.id.getButton);

        // Not enough points: the button tells how many are lacking and asks nothing.
        assertFalse(get.isEnabled());
        // The reward costs 100 and the user has none, so 100 are lacking; the disabled button
        // opens no dialog.
        assertEquals("100 points more needed", get.getText().toString());
        get.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // 200 points cover the 100-point price once the profile is refreshed.
        server().backend().addPoints(user().getUserId(), 200);
        user().refreshProfile(null);
        waitFor(get::isEnabled);
        Dialog refusal = confirmPurchase(get);
        assertEquals(details.getString(R.string.ALERT_TITLE_API_ERROR_PROFILE_NOT_SET), message(refusal));
        refusal.findViewById(R.id.positiveButton).performClick();
        // Accepting this refusal starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Registers directly, with no listener, turning the current anonymous user into a
        // signed-up one.
        AuthorizationManager.getInstance().register(null, "ann@example.com", "secret", "Ann", "Lee", User.Sex.FEMALE, Long.MIN_VALUE);
        waitFor(() -> !user().isAnonymous());
        refusal = confirmPurchase(get);
        assertEquals(details.getString(R.string.ALERT_TITLE_API_ERROR_PROFILE_NOT_CONFIRMED), message(refusal));
        refusal.findViewById(R.id.positiveButton).performClick();
        // Accepting the not-confirmed refusal starts ProfileActivity instead.
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Confirms the latest mail for the user, then refreshes so the model sees the confirmed
        // email.
        confirmLatest(user());
        user().refreshProfile(null);
        waitFor(user()::isEmailConfirmed);
        // The balance is read here rather than assumed, so the check holds for whatever points
        // registration added.
        int points = user().getPoints();
        assertEquals(details.getString(R.string.ALERT_TITLE_REWARD_DONE), message(confirmPurchase(get)));
        assertEquals(points - 100, user().getPoints());
        assertEquals(points - 100, server().backend().profileOf(user().getUserId()).getInt("points"));
        // The purchased list fills asynchronously, hence the wait before reading its single item.
        waitFor(() -> user().getDAO().getPurchasedRewards().getItems().size() == 1);
        assertEquals("Gift certificate", ((PurchasedReward) user().getDAO().getPurchasedRewards().getItems().get(0)).getName());
    }

    /** Taps the button, accepts the confirmation and returns the dialog that answers once the progress is gone. */
    private static Dialog confirmPurchase(Button get) {
        get.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation states the price of 100 points before the purchase is accepted.
        assertEquals("Get this reward for 100 points?", message(confirm));
        return acceptPurchase(confirm);
    }
}
