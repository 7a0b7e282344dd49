/*
 * Checks a friend's promo code in two places: its own screen and the profile editor. newUser
 * creates each user in turn by logging out the previous one and waiting for a fresh current user.
 * An unknown code is refused first. Then the friend's code earns the user 30 points shown as an
 * animated point. The balance updates only after the point is tapped. Both the user and the friend
 * are checked on the backend. A third user then uses the same code through the editor, giving the
 * friend 30 more.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.pressEnter;
import static com.tellazo.shoppoints.Screens.tap;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.pd.PresenceDetector;
import com.tellazo.shoppoints.ui.AnimatedPointView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A friend's promo code, on its own screen (with the bonus flying into the balance) and in the profile editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBackend.DrawnSurfaceView.class)
public class PromoCodeTest {

    @Test
    public void friendsCodeGivesTheInviteBonusAndAnUnknownOneIsRefused() throws Exception {
        server();
        User friend = newUser(null);
        // The friend's code is read before logout, while the friend is still current.
        String code = friend.getPromoCode();
        User user = newUser(friend);

        ActivityController<PromoCodeActivity> screen = Robolectric.buildActivity(PromoCodeActivity.class).setup();
        PromoCodeActivity promo = screen.get();
        InputView field = promo.findViewById(R.id.promoCodeField);
        View send = promo.findViewById(R.id.sendButton);
        field.setValue("P1");
        // Pressing enter is what reveals the send button, as the next assert checks.
        pressEnter(field);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitFor(() -> promo.getString(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_NOT_FOUND).equals(alertText()));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.exclamationMarkImg).getVisibility());

        field.setValue(code);
        pressEnter(field);
        send.performClick();
        View shown = promo.findViewById(R.id.drawingSurface);
        // Both the drawing surface and its parent must be visible before the screen is recreated.
        waitFor(() -> shown.getVisibility() == View.VISIBLE && ((View) shown.getParent()).getVisibility() == View.VISIBLE);
        // Turned while the point waits, the screen shows it again.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation builds a new activity, so the views are fetched again from screen.get().
        AnimatedPointView sphere = screen.get().findViewById(R.id.drawingSurface);
        TextView balance = screen.get().findViewById(R.id.pointsText);
        assertEquals(View.VISIBLE, ((View) sphere.getParent()).getVisibility());
        // The point is drawn on top of the window, as the layout asks; one declared below is not.
        assertTrue(sphere.isZOrderedOnTop());
        assertFalse(new AnimatedPointView(promo, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawing_position, "on_bottom").build()).isZOrderedOnTop());
        // The user already holds 30 points in the model while the balance still shows 0.
        assertEquals(30, user.getPoints());
        // The balance shows the old points until the user sends the point there.
        assertEquals("0", balance.getText().toString());
        Rect start = sphere.getStartPosition();
        // Tapping the centre of the point's start rectangle sends it to the balance; the parent
        // turning INVISIBLE marks the end.
        tap(sphere, start.centerX(), start.centerY());
        waitFor(() -> ((View) sphere.getParent()).getVisibility() == View.INVISIBLE);
        assertEquals("30", balance.getText().toString());
        assertFalse(user.canUsePromoCode());
        assertEquals(code, server().backend().profileOf(user.getUserId()).getString("usedPromo"));
        // Each use of the code also gives the friend 30 points.
        assertEquals(30, server().backend().profileOf(friend.getUserId()).getInt("points"));

        // Another new user enters the same code in the profile editor's field.
        User other = newUser(user);
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.promoCodeField)).setText(code);
        edit.findViewById(R.id.doneContainer).performClick();
        waitFor(() -> edit.getString(R.string.ALERT_TITLE_API_PROFILE_CHANGE_SUCCESS).equals(alertText()));
        waitFor(() -> other.getPoints() == 30 && !other.canUsePromoCode());
        // Two uses give the friend 30 + 30 = 60.
        assertEquals(60, server().backend().profileOf(friend.getUserId()).getInt("points"));
        PresenceDetector.getInstance().stop();
    }

    /** The current user once its profile has arrived; with a previous user, that one logs out first. */
    private static User newUser(User previous) {
        if (previous != null) {
            // Logs out with a fresh LoginActivity as the context argument.
            AuthorizationManager.getInstance().logout(Robolectric.buildActivity(LoginActivity.class).setup().get(), false, null);
        }
        // Compares identity with previous, so only a newly created user object ends the wait, and
        // only once its bonuses have loaded.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null
                && AuthorizationManager.getInstance().getCurrentUser() != previous
                && AuthorizationManager.getInstance().getCurrentUser().getBonuses() != null);
        return AuthorizationManager.getInstance().getCurrentUser();
    }
}
