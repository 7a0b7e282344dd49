/*
 * Drives the invite-friends flow for two social networks, VKontakte and Facebook. Each test opens
 * the invite screen and completes sign-in, either through the VKontakte page or through a sign-in
 * activity started for a result. It then builds the AddFriendsActivity that the invite screen
 * starts and uses the search field, cell clicks and the send control on it. Last, it reads the
 * walls that the test backend recorded to see which friends got the invitation. Some controls are
 * reached by their position in the content layout, so the order of those children matters, and the
 * texts helper turns the laid-out rows into strings for comparison.
 */
package com.tellazo.shoppoints.ui.rewards;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.inviteScreen;
import static com.tellazo.shoppoints.TestBackend.facebookApp;
import static com.tellazo.shoppoints.TestBackend.social;
import static com.tellazo.shoppoints.TestBackend.vkontaktePage;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.social.AddFriendsActivity;
import com.tellazo.shoppoints.social.AddFriendsCell;
import com.tellazo.shoppoints.social.AddFriendsHeaderCell;
import com.tellazo.shoppoints.social.vkontakte.AuthenticationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @Test
    public void invitesVkontakteFriendsFoundBySearch() throws Exception {
        // The invite screen's intent carries the promo code, and the posted message must end with
        // it.
        InviteFriendsActivity invite = inviteScreen().get();
        String promo = invite.getIntent().getStringExtra("promo_code");
        ((ViewGroup) ((ViewGroup) invite.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The sign-in activity is built from the very intent the invite screen started, so it gets
        // the same extras.
        AuthenticationActivity page = Robolectric.buildActivity(AuthenticationActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        // Answers the sign-in page with "allow". After that the invite screen has started the
        // friends screen, which the next statement picks up.
        vkontaktePage(page.findViewById(R.id.webView), "allow");
        AddFriendsActivity friends = Robolectric.buildActivity(AddFriendsActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();

        // The friends from the stand-in, sorted, under a header for each first letter.
        ListView list = friends.findViewById(R.id.listView);
        // Rows are laid out only after the friends reply arrives, so the child count stays zero
        // until then.
        waitFor(() -> list.getChildCount() > 0);
        // The nine adapter entries count header rows and friend rows together.
        assertEquals(9, list.getAdapter().getCount());
        assertTrue(list.getChildAt(0) instanceof AddFriendsHeaderCell);
        // Only the first four rows are compared, because texts reads laid-out children and later
        // rows may not be laid out.
        assertEquals(Arrays.asList("I", "Ivanov Ivan", "Ivanova Maria", "K"), texts(list).subList(0, 4));

        // Sending with nobody chosen is refused.
        ViewGroup tools = (ViewGroup) ((ViewGroup) ((ViewGroup) friends.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Child 2 of the tool bar is the send control, and child 0, used below, opens the search
        // field.
        tools.getChildAt(2).performClick();
        // alertText gives the text of the latest alert. The refusal must be an alert with this
        // string.
        assertEquals(friends.getString(R.string.POST_REQUARES_TARGET), alertText());

        // A choice made in a search result stays with the friend; a one-word name (no last name in the reply) is found too.
        tools.getChildAt(0).performClick();
        EditText search = friends.findViewById(R.id.searchField);
        search.setText("mar");
        waitFor(() -> texts(list).equals(Arrays.asList("I", "Ivanova Maria")));
        list.getChildAt(1).performClick();
        search.setText("nik");
        waitFor(() -> texts(list).equals(Arrays.asList("N", "Nikolai")));
        search.setText("");
        // Clearing the search must bring back all nine entries. Waiting for a row from the K group
        // makes sure the full list has been laid out again.
        waitFor(() -> list.getAdapter().getCount() == 9 && texts(list).contains("Kuznetsov Pavel"));
        List<String> all = texts(list);
        // Positions come from the laid-out texts, so these lookups work wherever the rows land on
        // screen.
        assertTrue(((AddFriendsCell) list.getChildAt(all.indexOf("Ivanova Maria"))).isFriendSelected());
        assertFalse(((AddFriendsCell) list.getChildAt(all.indexOf("Ivanov Ivan"))).isFriendSelected());
        // Kuznetsov Pavel becomes the second chosen friend, next to Ivanova Maria, while Ivanov
        // Ivan stays unchosen.
        list.getChildAt(all.indexOf("Kuznetsov Pavel")).performClick();
        // Choosing puts the bar in send mode; its done button sends.
        friends.findViewById(R.id.doneContainer).performClick();
        // Sending runs in the background, so the test waits for the success alert instead of
        // asserting at once.
        waitFor(() -> friends.getString(R.string.INVITE_POSTED_TO_WALL).equals(alertText()));
        // Dismissing the alert with its positive button finishes the friends screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(friends.isFinishing());

        // The expected post is the network's wall message, a line break, the my-promo label, a
        // space, then the promo code from the invite intent.
        String invitation = friends.getString(R.string.PROMO_MESSAGE_TO_VK_WALL) + "\n" + friends.getString(R.string.MY_PROMO) + " " + promo;
        // Walls 5003 and 5004, the two chosen friends, each hold exactly that one post, and wall
        // 5002 holds none.
        assertEquals(Arrays.asList(invitation), social().wall("vk", "5003"));
        assertEquals(Arrays.asList(invitation), social().wall("vk", "5004"));
        assertEquals(0, social().wall("vk", "5002").size());
    }

    @Test
    public void invitesFacebookFriendsInABatch() throws Exception {
        InviteFriendsActivity invite = inviteScreen().get();
        // The Facebook button starts sign-in for a result. The test feeds back RESULT_OK with the
        // data that facebookApp builds from the sign-in intent.
        invite.findViewById(R.id.facebookButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(invite).getNextStartedActivityForResult();
        shadowOf(invite).receiveResult(signIn.intent, Activity.RESULT_OK, facebookApp(signIn.intent));
        // The friends request waits until the user has typed a search and tapped send; then its list is filtered.
        PausedExecutorService requests = new PausedExecutorService();
        // From here on, AsyncTasks queue on the paused executor instead of running, so the friends
        // request made during setup stays pending.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        AddFriendsActivity friends = Robolectric.buildActivity(AddFriendsActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        ViewGroup tools = (ViewGroup) ((ViewGroup) ((ViewGroup) friends.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Opens the search field and types 'br' while no friends have been loaded yet.
        tools.getChildAt(0).performClick();
        EditText search = friends.findViewById(R.id.searchField);
        search.setText("br");
        // Tapping send before the reply is in, with nobody chosen, is refused just as on
        // VKontakte.
        tools.getChildAt(2).performClick();
        assertEquals(friends.getString(R.string.POST_REQUARES_TARGET), alertText());
        // The default executor comes back before the queue runs, so any task the queued request
        // starts runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Running the queue delivers the friends reply, and the list is built with the 'br' filter
        // already applied.
        requests.runAll();
        ListView list = friends.findViewById(R.id.listView);
        waitFor(() -> texts(list).equals(Arrays.asList("B", "Brown Alice", "Brown Bob")));
        search.setText("");
        // There are nine entries in all, and at least seven rows must be laid out for the sub-list
        // below to exist.
        waitFor(() -> list.getAdapter().getCount() == 9 && list.getChildCount() >= 7);
        // A friend with no last name in the reply is listed by the first name.
        assertEquals(Arrays.asList("B", "Brown Alice", "Brown Bob", "C", "Carter Chris", "F", "Fiona"), texts(list).subList(0, 7));

        // Child 1 is Brown Alice and child 6 is Fiona, the friend shown by first name.
        list.getChildAt(1).performClick();
        list.getChildAt(6).performClick();
        friends.findViewById(R.id.doneContainer).performClick();
        waitFor(() -> friends.getString(R.string.INVITE_POSTED_TO_WALL).equals(alertText()));
        // The message has the same layout as on VKontakte, but uses the Facebook wall message.
        String invitation = friends.getString(R.string.PROMO_MESSAGE_TO_FB_WALL) + "\n" + friends.getString(R.string.MY_PROMO)
                + " " + invite.getIntent().getStringExtra("promo_code");
        // Walls 100002 and 100007 get one post each, and wall 100003 gets none.
        assertEquals(Arrays.asList(invitation), social().wall("facebook", "100002"));
        assertEquals(Arrays.asList(invitation), social().wall("facebook", "100007"));
        assertEquals(0, social().wall("facebook", "100003").size());
    }

    /**
     * Reads only the children currently laid out, not the whole adapter, so the result depends on
     * what fits on screen. Header cells give their titleView text and the other rows their
     * nameView text. A row lacking that view makes the cast chain throw a NullPointerException.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            texts.add(((TextView) cell.findViewById(cell instanceof AddFriendsHeaderCell ? R.id.titleView : R.id.nameView)).getText().toString());
        }
        return texts;
    }
}
