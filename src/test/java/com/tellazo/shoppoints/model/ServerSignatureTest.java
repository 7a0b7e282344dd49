/*
 * Checks that the server accepts only requests signed with the user's own secret and that the app
 * reacts to its refusals. getProfile stores either the result or the error in a shared one-element
 * array and waits until it is filled, so each call's outcome can be asserted in turn.
 */
package com.tellazo.shoppoints.model;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSignatureTest {

    private final Object[] answer = new Object[1];

    private void getProfile(User user) {
        // Reset so the wait below does not return on the previous call's answer.
        answer[0] = null;
        Server.getInstance().getProfile(new Server.ServerListener() {
            public void onOperationComplete(Object result) {
                answer[0] = result;
            }

            public void onOperationFailed(Consts.Error error, String errorMessage) {
                answer[0] = error;
            }
        }, user);
        waitFor(() -> answer[0] != null);
    }

    @Test
    public void serverAnswersSignedRequestsAndTheAppReactsToRefusals() {
        server();
        AuthorizationManager manager = AuthorizationManager.getInstance();
        waitFor(() -> manager.isInitialized() && manager.getCurrentUser() != null);
        User user = manager.getCurrentUser();

        getProfile(user);
        assertTrue(answer[0] instanceof JSONObject);

        // Same id with a wrong secret, so the request's signature no longer matches.
        getProfile(new User(user.getUserId(), "not-the-secret"));
        assertEquals(Consts.Error.INCORRECT_SIGNATURE, answer[0]);

        // An unknown user makes the app register a new anonymous one.
        getProfile(new User("404404", user.getSecret()));
        assertEquals(Consts.Error.INVALID_USER_ID, answer[0]);
        // The manager replaces the current user with a newly registered one that has a new id and
        // a new secret.
        waitFor(() -> !manager.getCurrentUser().getUserId().equals(user.getUserId()));
        assertNotEquals(user.getSecret(), manager.getCurrentUser().getSecret());
    }
}
