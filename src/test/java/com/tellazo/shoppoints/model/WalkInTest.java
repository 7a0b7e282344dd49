/*
 * Exercises the presence detector end to end: a generated beacon is fed to the microphone, the
 * detector reports a token, the backend credits the walk-in and the shop's details screen opens
 * with the bonus. The test also covers the scan offer a walk-in unlocks, the one-time alert for an
 * unknown beacon, a walk-in heard while no activity is resumed, and the detector releasing the
 * microphone when the app is left. hear sets the samples TestBackend's microphone source reads and
 * waits on the detected list that the detector listener fills.
 */
package com.tellazo.shoppoints.model;

import static com.tellazo.shoppoints.Screens.flyPoints;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.loadNearbyShops;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.pd.PDToken;
import com.tellazo.shoppoints.pd.PresenceDetector;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;
import com.tellazo.shoppoints.ui.accumulate.ShopDetailsActivity;
import com.tellazo.utils.Locator;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBackend.DrawnSurfaceView.class)
public class WalkInTest {

    /**
     * Only valid tokens are added; hear compares its size before and after to know a beacon was
     * decoded, and the copy-on-write list can be read while the listener adds to it.
     */
    private static final List<PDToken> detected = new CopyOnWriteArrayList<>();

    @Test
    public void aShopsBeaconCreditsTheWalkInAndOpensTheShop() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        loadNearbyShops(user, "32");
        // The user looks at a shop's offers.
        ActivityController<OffersListActivity> screen = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class).putExtra("shop_id", "34")).setup();
        waitFor(() -> PresenceDetector.getInstance().isRunning());
        PresenceDetector.getInstance().addPresenceDetectorListener(new PresenceDetector.PresenceDetectorListener() {
            public void onPresenceDetectorStarted() {
            }

            public void onPresenceDetectorStoped() {
            }

            public void onPresenceDetectorError() {
            }

            public void onTokenRecieved(PDToken token) {
                if (token.isValid()) {
                    detected.add(token);
                }
            }
        });
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());

        // The beacon of Coffee Corner Tverskaya: the walk-in counts and its screen opens with the points.
        hear(3001, 7331);
        // Robolectric records the started details screen instead of running it; its extras carry
        // the shop and the walk-in bonus.
        Intent intent = app.getNextStartedActivity();
        assertEquals(ShopDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("31", intent.getStringExtra("shop_id"));
        assertEquals(25, intent.getIntExtra("walkin_bonus", 0));
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 25);
        // The old screen pauses, the new one is set up and resumed, then the old one stops, the
        // order Android uses when one activity replaces another.
        screen.pause();
        ActivityController<ShopDetailsActivity> shop = Robolectric.buildActivity(ShopDetailsActivity.class, intent).setup();
        screen.stop();
        View overlay = (View) shop.get().findViewById(R.id.drawingSurface).getParent();
        assertEquals("You got 25 points for visiting Coffee Corner Tverskaya!", flyPoints(shop.get()));
        assertEquals("25", text(overlay, R.id.pointsText));

        // The walk-in opens the scan that needs one.
        Shop tverskaya = user.getDAO().getShop("31");
        waitFor(() -> !tverskaya.getOffers().isEmpty());
        ScanOffer cheesecake = null;
        for (Offer offer : tverskaya.getOffers()) {
            if (offer.getId() == 104) {
                cheesecake = (ScanOffer) offer;
            }
        }
        // The scan offer accepts the barcode because the shop now has a last walk-in date; the
        // check also gets the current and the shop's locations.
        assertEquals(ScanOffer.CodeCheckResult.VALID, cheesecake.checkCode("4607009876542", Locator.getInstance().getCurrentLocation(),
                tverskaya.getCoordinates(), tverskaya.getLastWalkInDate()));

        // A beacon of no shop in the list: said once, not again within the hour.
        hear(3999, 1);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ALERT_TITLE_UNKNOWN_BEACON), message(alert));
        alert.findViewById(R.id.positiveButton).performClick();
        hear(3999, 1);
        // No new dialog was created for the second hearing, so the latest one is still the
        // dismissed alert.
        assertSame(alert, ShadowDialog.getLatestDialog());

        // Between screens no activity is current: the walk-in counts at once, its screen opens with the next one.
        shop.pause();
        hear(3002, 4242);
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 45);
        // The bonus is credited on the backend (25 + 20 = 45), but the details screen waits for a
        // resumed activity.
        assertNull(app.getNextStartedActivity());
        shop.resume();
        intent = app.getNextStartedActivity();
        assertEquals("32", intent.getStringExtra("shop_id"));
        assertEquals(20, intent.getIntExtra("walkin_bonus", 0));
        assertEquals(45, user.getPoints());

        // Leaving the app stops the detector, which gives the microphone back; coming back starts it again.
        AudioRecord microphone = ReflectionHelpers.getField(PresenceDetector.getInstance(), "record");
        shop.pause();
        // Unlike hear, this moves the main looper's clock 3 seconds, so the detector's delayed
        // stop runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !PresenceDetector.getInstance().isRunning());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        shop.resume();
        waitFor(() -> PresenceDetector.getInstance().isRunning());
    }

    /**
     * The microphone hears a beacon (the encoding of stubs/native/pdprocessor.c) until the detector has it, then
     * silence. The main looper runs meanwhile without moving the clock, so nothing scheduled (the detector's
     * delayed stop) happens.
     */
    private static void hear(int id, int secret) {
        short[] frame = new short[100];
        // Six words at offset 40 of a 100-sample frame: a fixed marker, the id and the secret each
        // split into high and low 16 bits, and the XOR of those four halves as a check. For id
        // 3001 and secret 7331 the halves are 0, 3001, 0, 7331 and the check is 3001 ^ 7331 =
        // 5914.
        int[] beacon = {0x5A5A, id >>> 16, id & 0xFFFF, secret >>> 16, secret & 0xFFFF, 0};
        beacon[5] = beacon[1] ^ beacon[2] ^ beacon[3] ^ beacon[4];
        for (int i = 0; i < beacon.length; i++) {
            frame[40 + i] = (short) beacon[i];
        }
        int before = detected.size();
        TestBackend.air = frame;
        long end = System.currentTimeMillis() + 15000;
        // The main looper is idled without advancing its clock and the thread sleeps 10 ms between
        // checks so the detector's reads can proceed; after 15 seconds the test fails.
        while (detected.size() == before) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The detector did not hear beacon " + id);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Back to silence so later reads do not yield the same token again, then one more idle
        // delivers what the token set off.
        TestBackend.air = new short[0];
        shadowOf(Looper.getMainLooper()).idle();
    }
}
