/*
 * Builds in-memory HTTP replies with a chosen status and body and checks how SPResponse classifies
 * them. A JSON object under "response" counts as success. One under "error" has its numeric code
 * mapped to a Consts.Error. Other bodies and statuses become error values.
 */
package com.tellazo.shoppoints.model.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPResponseTest {

    /**
     * Wraps the body as a UTF-8 entity on an HTTP/1.1 response with an empty reason phrase;
     * GET_PROFILE is only the method the reply is tagged with, and no assertion here depends on
     * it.
     */
    private static SPResponse reply(int status, String body) throws Exception {
        BasicHttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        http.setEntity(new StringEntity(body, "UTF-8"));
        return new SPResponse(Consts.Method.GET_PROFILE, http);
    }

    @Test
    public void readsSuccessAndErrorEnvelopes() throws Exception {
        SPResponse ok = reply(200, "{\"response\": {\"points\": 7}}");
        assertTrue(ok.isSuccessful());
        assertEquals(7, ok.getObjectValue().getInt("points"));

        SPResponse refused = reply(200, "{\"error\": {\"code\": 23, \"message\": \"wrong password\"}}");
        assertFalse(refused.isSuccessful());
        assertEquals(Consts.Error.INCORRECT_LOGIN, refused.getError());
        assertEquals("wrong password", refused.getErrorMessage());

        // A code with no known mapping, here 999, yields UNKNOWN.
        assertEquals(Consts.Error.UNKNOWN, reply(200, "{\"error\": {\"code\": 999}}").getError());
    }

    @Test
    public void badRepliesBecomeErrors() throws Exception {
        assertEquals(Consts.Error.INVALID_RESPONSE, reply(200, "{\"result\": 1}").getError());
        assertEquals(Consts.Error.INVALID_RESPONSE, reply(200, "<html>").getError());
        // With the same empty body, the status decides: 404 maps to the maintenance error, while
        // 500 maps to INVALID_RESPONSE like a malformed body.
        assertEquals(Consts.Error.SERVER_ON_MAINTAINCE, reply(404, "").getError());
        assertEquals(Consts.Error.INVALID_RESPONSE, reply(500, "").getError());
    }
}
