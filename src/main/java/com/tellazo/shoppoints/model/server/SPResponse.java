/*
 * Wraps the outcome of one server call: an error given directly, or one derived from an HTTP
 * response by reading its body, parsing it as JSON and sorting it into success or a Consts.Error.
 * A null error means success. In that case the parsed object holds a "response" field, which the
 * typed getters read. Three critical error codes are forwarded to the Server singleton's listeners
 * while the constructor runs, before any caller sees the result.
 */
package com.tellazo.shoppoints.model.server;

import com.tellazo.utils.InputStreamUtils;
import com.tellazo.utils.ParseUtils;

import java.util.EnumSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SPResponse {
    public enum ResponseType {
        JSON_OBJECT, JSON_ARRAY, BOOLEAN, NOTHING
    }

    /**
     * The endpoint this response belongs to, kept so callers and toString can tell responses
     * apart.
     */
    private Consts.Method method;
    /**
     * Null exactly when the call succeeded; every failure path in the HTTP constructor sets it.
     */
    private Consts.Error error;
    private String errorMessage;
    private String rawJson;
    /**
     * Parsed body; cleared to null when parsing fails, so the value getters may only be relied on
     * after isSuccessful() returns true.
     */
    private JSONObject object;

    /**
     * Builds a failed response without any HTTP exchange.
     */
    public SPResponse(Consts.Method method, Consts.Error error) {
        this.method = method;
        this.error = error;
    }

    public SPResponse(Consts.Method method, HttpResponse response) {
        this.method = method;

        // A null response is taken to mean the request never completed.
        if (response == null) {
            this.error = Consts.Error.CONNECTION_PROBLEMS;
        }
        else {
            int status = response.getStatusLine().getStatusCode();
            // Accepts only 2xx statuses: 200 and 204 pass, while 300 (SC_MULTIPLE_CHOICES) and
            // above fall to the else branch.
            if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES) {
                String responseStr = null;
                try {
                    responseStr = InputStreamUtils.toString(response.getEntity().getContent());
                }
                catch (Exception e) {
                    this.error = Consts.Error.CONNECTION_PROBLEMS;
                    // Return early so the error set here is not overwritten by the parsing
                    // branches below.
                    return;
                }
                if (responseStr == null) {
                    this.error = Consts.Error.INVALID_RESPONSE;
                }
                else {
                    try {
                        object = new JSONObject(responseStr);
                        if (object.has("error")) {
                            JSONObject error = object.getJSONObject("error");

                            // The error code may arrive in any form ParseUtils.objToInt accepts;
                            // Consts.Error.fromInt maps it to an enum value.
                            int codeInt = ParseUtils.objToInt(error.get("code"));
                            this.error = Consts.Error.fromInt(codeInt);
                            if (error.has("message")) {
                                this.errorMessage = ParseUtils.objToStr(error.get("message"));
                            }

                            // These three codes go to the Server's listeners at once;
                            // sendCriticalErrorNotification throws for any other value, so this
                            // set must match its switch.
                            if (EnumSet.of(Consts.Error.INVALID_USER_ID, Consts.Error.INCORRECT_SIGNATURE,
                                    Consts.Error.USER_BANNED).contains(this.error)) {
                                Server.getInstance().sendCriticalErrorNotification(this.error);
                            }
                        }
                        else if (!object.has("response")) {
                            // A body with neither field is thrown into the catch below, so it is
                            // handled like malformed JSON.
                            throw new JSONException("Neither error nor response field is present in json");
                        }
                    }
                    catch (JSONException e) {
                        this.error = Consts.Error.INVALID_RESPONSE;
                        // Drop the partly valid object so no getter can read from a rejected body.
                        object = null;
                    }
                }
            }
            else {
                // A 404 is reported as maintenance; any other non-2xx status, for example 500,
                // becomes INVALID_RESPONSE.
                if (status == HttpStatus.SC_NOT_FOUND) {
                    this.error = Consts.Error.SERVER_ON_MAINTAINCE;
                }
                else {
                    this.error = Consts.Error.INVALID_RESPONSE;
                }
            }
        }
    }

    public Consts.Method getMethod() {
        return method;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public Consts.Error getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Each value getter reads the "response" field and throws JSONException if it is absent or of
     * another type.
     */
    public boolean getBooleanValue() throws JSONException {
        return object.getBoolean("response");
    }

    public JSONObject getObjectValue() throws JSONException {
        return object.getJSONObject("response");
    }

    public JSONArray getArrayValue() throws JSONException {
        return object.getJSONArray("response");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Reponse for method ");
        sb.append(method);
        sb.append(":\n");
        sb.append(rawJson);
        sb.append("\n");
        if (error != null) {
            sb.append("error: ");
            sb.append(error);
            sb.append(" message: ");
            sb.append(errorMessage);
        }

        return sb.toString();
    }
}
