/*
 * Drives the share picker from the invite screen and from a network's offers. It clicks list
 * entries by position and checks the intents the activity starts, the sign-in results it is
 * handed, the dialogs it shows and what the TestBackend helpers record on each wall. The options,
 * items and choose helpers each act on the latest dialog, so every choose call must come right
 * after the click that opened the picker. Results that arrive after a click are awaited through
 * waitFor rather than asserted at once.
 */
package com.tellazo.shoppoints.social;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.find;
import static com.tellazo.shoppoints.Screens.inviteScreen;
import static com.tellazo.shoppoints.TestBackend.facebookApp;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.social;
import static com.tellazo.shoppoints.TestBackend.vkontaktePage;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.social.vkontakte.AuthenticationActivity;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;
import com.tellazo.shoppoints.ui.rewards.InviteFriendsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void publishesThePromoOnOwnFacebookWallAndThroughAnotherApp() throws Exception {
        InviteFriendsActivity invite = inviteScreen().get();
        String promo = invite.getIntent().getStringExtra("promo_code");
        // The publish button is found by position, as the third child of the layout root under
        // android.R.id.content, so reordering the invite layout breaks this lookup.
        View publish = ((ViewGroup) ((ViewGroup) invite.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);

        // The promo's list has no email; "Other" hands the text to the chooser.
        publish.performClick();
        assertEquals(Arrays.asList("Facebook", "VKontakte", "Other"), items(options()));
        // Position 2 is the last entry of this three-item list; in the offer test the same
        // position picks the email entry, because that list has four items.
        choose(2);
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The shared text is two resource strings joined by a newline, then the promo code after a
        // space: "<message>\n<my promo> <code>".
        assertEquals(invite.getString(R.string.PROMO_MESSAGE_TO_EXTERNAL) + "\n" + invite.getString(R.string.MY_PROMO) + " " + promo,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Facebook: a cancelled sign-in posts nothing; a granted one posts on the user's own wall.
        publish.performClick();
        choose(0);
        // The sign-in runs as an activity started for a result, which the test answers by hand:
        // cancelled here, then granted with the data built by facebookApp.
        ShadowActivity.IntentForResult signIn = shadowOf(invite).getNextStartedActivityForResult();
        shadowOf(invite).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // After a cancel, no progress dialog may remain showing, and the wall of user 100001 stays
        // empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, social().wall("facebook", "100001").size());

        publish.performClick();
        choose(0);
        signIn = shadowOf(invite).getNextStartedActivityForResult();
        shadowOf(invite).receiveResult(signIn.intent, Activity.RESULT_OK, facebookApp(signIn.intent));
        waitFor(() -> invite.getString(R.string.MESSAGE_POSTED_TO_WALL).equals(alertText()));
        // Exactly one post is on the wall after the two attempts, so the cancelled one added
        // nothing.
        assertEquals(Arrays.asList(invite.getString(R.string.PROMO_MESSAGE_TO_FB_WALL) + "\n" + invite.getString(R.string.MY_PROMO) + " " + promo),
                social().wall("facebook", "100001"));
    }

    @Test
    public void repeatedVkontaktePostNeedsTheCaptchaRetriedAfterAWrongAnswer() throws Exception {
        ActivityController<InviteFriendsActivity> screen = inviteScreen();
        InviteFriendsActivity invite = screen.get();
        View publish = ((ViewGroup) ((ViewGroup) invite.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        publish.performClick();
        choose(1);
        // The sign-in page is built as its own activity from the started intent, and vkontaktePage
        // answers it with "allow" on its web view.
        AuthenticationActivity page = Robolectric.buildActivity(AuthenticationActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        vkontaktePage(page.findViewById(R.id.webView), "allow");
        // Pausing and resuming the invite screen plays the return from the sign-in page; the post
        // is awaited only after this.
        screen.pause().resume();
        waitFor(() -> invite.getString(R.string.MESSAGE_POSTED_TO_WALL).equals(alertText()));
        ShadowDialog.getLatestDialog().dismiss();

        // The same message again on the same wall: the stand-in asks for the captcha. Dismissed with the back key, it
        // ends the post and its progress.
        publish.performClick();
        choose(1);
        captcha().onBackPressed();
        // Idling the main looper runs the work queued by the back press before every shown dialog
        // is checked as closed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        publish.performClick();
        choose(1);
        // A wrong answer brings the POST_CAPTCHA_INCORRECT alert; tapping its positive button
        // leads to the captcha dialog again, answered next with the right text.
        answerCaptcha("wrong");
        waitFor(() -> invite.getString(R.string.POST_CAPTCHA_INCORRECT).equals(alertText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        answerCaptcha(social().captchaText());
        waitFor(() -> invite.getString(R.string.MESSAGE_POSTED_TO_WALL).equals(alertText()));
        // Two posts in all, the first and the retried repeat; the attempts ended by the back key
        // and by the wrong answer add none.
        assertEquals(2, social().wall("vk", "5001").size());
    }

    @Test
    public void sharesAnOfferByEmail() {
        // server() is called first, before the current user is awaited; its result is not used
        // here.
        server();
        AuthorizationManager auth = AuthorizationManager.getInstance();
        waitFor(() -> auth.getCurrentUser() != null);
        User user = auth.getCurrentUser();
        // Networks are refreshed and awaited so that network "11" exists before the offers screen
        // is opened with its id.
        user.getDAO().updateNetworks();
        waitFor(() -> user.getDAO().getShopNetwork("11") != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class)
                .putExtra(OffersListActivity.INTENT_PARAM_NETWORK_ID, "11");
        OffersListActivity offers = Robolectric.buildActivity(OffersListActivity.class, intent).setup().get();
        ViewGroup barButtons = offers.findViewById(R.id.buttonsContainer);
        // Child 1 of the button bar opens the picker; the test waits until it is visible before
        // clicking it.
        waitFor(() -> barButtons.getChildAt(1).getVisibility() == View.VISIBLE);

        barButtons.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Facebook", "VKontakte", "Email", "Other"), items(options()));
        choose(2);
        Intent chooser = shadowOf(offers).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The email intent has the message/rfc822 type, a subject from resources and the offer
        // text as its body.
        assertEquals("message/rfc822", send.getType());
        assertEquals(offers.getString(R.string.PROMO_MESSAGE_TO_EMAIL_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Have a look at this offer: Loyal guest at Coffee Corner. Every 10th cup is free", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The share list in the picker dialog that is showing. */
    private static ListView options() {
        // Takes the first ListView under the latest dialog's decor view, so the picker must be the
        // latest dialog when this is called.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item, whatever its type, into the label compared
            // against the expected names.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void choose(int position) {
        ListView list = options();
        // A row view is built from the adapter and passed with the position as both the position
        // and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Waits for the captcha dialog. */
    private static AlertDialog captcha() {
        // Ready means the latest alert is showing and holds a captchaField view, which tells it
        // apart from the other alerts this test sees.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.captchaField) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the captcha dialog, types the text and taps send. */
    private static void answerCaptcha(String text) {
        AlertDialog captcha = captcha();
        ((EditText) captcha.findViewById(R.id.captchaField)).setText(text);
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
