/*
 * Checks that the mobile top-up reward screen follows the user's phone and points as they change
 * on the test backend. The test registers a user and opens MobileRewardActivity once. It then
 * changes state on the server and refreshes the profile so the open screen updates, first the
 * confirmed phone and then the balance. A sum is picked in the picker dialog through raw touch
 * events. The purchase is made through the pay-and-confirm helper and checked against the new
 * balance and the backend outbox.
 */
package com.tellazo.shoppoints.ui.rewards;

import static com.tellazo.shoppoints.Screens.acceptPurchase;
import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.confirmLatest;
import static com.tellazo.shoppoints.TestBackend.reward;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.user;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.profile.ProfileActivity;
import com.tellazo.utils.CenteredListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileTopUpTest {

    @Test
    public void needsAConfirmedPhoneAndThePointsOfThePickedSum() throws Exception {
        // Starts the backend. The app registers the device as an anonymous user, and the wait
        // checks for that user's promo code.
        server();
        waitFor(() -> user() != null && user().getPromoCode() != null);
        // Registers with email and name, after which the user has 20 points.
        AuthorizationManager.getInstance().register(null, "bob@example.com", "secret", "Bob", "Ray", User.Sex.UNKNOWN, Long.MIN_VALUE);
        waitFor(() -> !user().isAnonymous() && user().getPoints() == 20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileRewardActivity.class)
                .putExtra(BaseRewardActivity.INTENT_PARAM_REWARD, reward("42", "54"));
        // The screen is built once and kept, so every later check relies on it reacting to model
        // updates.
        MobileRewardActivity screen = Robolectric.buildActivity(MobileRewardActivity.class, intent).setup().get();

        // No confirmed phone: paying is off and the phone button leads to the profile.
        assertEquals(View.GONE, screen.findViewById(R.id.enabledPayButton).getVisibility());
        screen.findViewById(R.id.setPhoneButton).performClick();
        // nextStarted gives the intent that the phone button started, which must target the
        // profile.
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Changes the phone on the server, accepts the latest confirmation through the backend,
        // then reloads the profile so the client sees it as confirmed.
        user().changePhone(null, "+7 916 123-45-67");
        waitFor(() -> !user().getPhone().isEmpty());
        confirmLatest(user());
        user().refreshProfile(null);
        waitFor(user()::isPhoneConfirmed);
        // Confirming the phone raised the balance from 20 to 40.
        assertEquals(40, user().getPoints());
        assertEquals(View.GONE, screen.findViewById(R.id.setPhoneButton).getVisibility());
        assertEquals("+7 (916) 123-45-67", text(screen, R.id.phoneNumberView));
        // The dearest sum below the balance of 40 points.
        assertEquals("50 rub", text(screen, R.id.sumField));

        // Opens the sum picker. Idling the main looper lets the dialog lay out, so its rows have a
        // height before the drag.
        screen.findViewById(R.id.sumField).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving one row down picks the next sum, 100 rub.
        scrollOneRowDown(picker.findViewById(R.id.sumPicker));
        picker.findViewById(R.id.positiveButton).performClick();
        assertEquals("100 rub", text(screen, R.id.sumField));
        // 40 points cover the cheapest sum but not the 55 of this one: the button is off, and buying asks nothing.
        assertEquals(View.GONE, screen.findViewById(R.id.enabledPayButton).getVisibility());
        // The disabled twin of the pay button still shows the price.
        assertEquals("Top up for 55 points", text(screen, R.id.disenabledPayButton));
        // A click on the hidden enabled button still runs its click handler, and that handler must
        // not open an alert.
        screen.findViewById(R.id.enabledPayButton).performClick();
        assertNull(alertText());

        // 30 more points bring the balance to 70, above the price of 55, so the enabled button
        // appears.
        server().backend().addPoints(user().getUserId(), 30);
        user().refreshProfile(null);
        waitFor(() -> user().getPoints() == 70);
        assertEquals("Top up for 55 points", text(screen, R.id.enabledPayButton));
        // Buying costs 55, so 70 - 55 leaves 15.
        assertEquals(screen.getString(R.string.ALERT_TITLE_REWARD_MOBILE_DONE), message(confirmPurchase(screen)));
        assertEquals(15, user().getPoints());
        JSONArray sent = server().backend().outbox(user().getUserId());
        // The last outbox message names the reward and the sum bought.
        assertEquals("Mobile top-up, 100 rub", sent.getJSONObject(sent.length() - 1).getString("text"));
    }

    /** A slow finger drag up by a little more than one row of the picker (too slow for a fling), then let go. */
    private static void scrollOneRowDown(CenteredListView list) {
        // Starts the finger at y=150 and moves it up 5 px every 200 ms (25 px per second) until it
        // has gone past one cell height plus 15 px. With a cell height of 40, that is 11 moves
        // ending at y=95.
        long t = SystemClock.uptimeMillis();
        int y = 150;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        while (y > 150 - list.getCellHeight() - 15) {
            y -= 5;
            t += 200;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // The lift comes 200 ms after the last move and at the same y, adding no speed. The idle
        // then runs the picker's settling on the main looper.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps pay, accepts the confirmation and returns the dialog that answers once the progress is gone. */
    private static Dialog confirmPurchase(MobileRewardActivity screen) {
        screen.findViewById(R.id.enabledPayButton).performClick();
        return acceptPurchase(ShadowDialog.getLatestDialog());
    }
}
