/*
 * Builds one signed API call and runs it in the background. Each call carries the service
 * parameters, the user id and an MD5 signature. It goes out as a form post, or as a multipart post
 * when an image file is attached. All requests share one single-thread executor, so they run one
 * at a time. Results are posted back to the main looper and decoded into the expected response
 * type. A TOO_MANY_REQUESTS error triggers a delayed re-execution, up to a fixed retry limit.
 */
package com.tellazo.shoppoints.model.server;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts.Error;
import com.tellazo.shoppoints.model.server.Consts.Method;
import com.tellazo.shoppoints.model.server.SPResponse.ResponseType;
import com.tellazo.shoppoints.model.server.Server.ServerListener;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Log;
import com.tellazo.utils.MD5;
import com.tellazo.utils.SharedHTTPClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

class SPRequest {

    private final Method method;
    private final User user;
    private final List<NameValuePair> params;
    /**
     * Stored by execute so that retry can re-run the request with the same callback.
     */
    private Server.ServerListener listener;
    private int timeout = 0;
    /**
     * When set, the request is sent as multipart with an "image" file part.
     */
    private File img = null;

    /**
     * The caller's list is kept as given; execute copies it before adding service parameters, so
     * the list itself is never modified.
     */
    public SPRequest(Method method, User user, List<NameValuePair> params) {
        this.method = method;
        this.user = user;

        if (params == null) {
            // initialize params if needed
            this.params = new ArrayList<NameValuePair>();
        } else {
            this.params = params;
        }
    }

    /**
     * Arguments alternate name and value; for example, ("a","1","b","2") yields a=1 and b=2. An
     * odd count throws.
     */
    public SPRequest(Method method, User user, String... params) {
        if (params.length % 2 == 1) {
            throw new IllegalArgumentException("Arguments must be supplied as name value pairs");
        }

        List<NameValuePair> p = new ArrayList<NameValuePair>(params.length);

        if (params.length > 0) {
            for (int i = 0; i < params.length; i += 2) {
                p.add(new BasicNameValuePair(params[i], params[i + 1]));
            }
        }

        this.method = method;
        this.user = user;
        this.params = p;
    }

    /**
     * Same as the varargs constructor, with a file attached for a multipart upload.
     */
    public SPRequest(Consts.Method method, User user, File img,
                     String... params) {
        this(method, user, params);
        this.img = img;
    }


    /**
     * retries counts every TOO_MANY_REQUESTS result. The 1st and 2nd trigger another attempt; the
     * 3rd makes ++retries equal 3, which exceeds 2, so the failure is reported. That allows three
     * attempts in all.
     */
    private final int MAX_RETRIES = 2;
    private int retries = 0;

    private void retry() {
        if (++retries > MAX_RETRIES) {
            Log.w(method.toString() + " exceeded maximum number of retries, returning error");

            // give up, report an error
            if (listener != null) {
                // Reports TOO_MANY_REQUESTS with no message once the retries are used up.
                listener.onOperationFailed(Error.TOO_MANY_REQUESTS, null);
            }
        } else {
            Log.w(method.toString() + " failed, retrying after delay");

            // retry after delay
            mainLoopHandler.postDelayed(new Runnable() {
                public void run() {
                    execute(listener, expectedResponseType);
                }
            }, 1000);
        }
    }

    /**
     * Applied as both timeouts on the form-post path only; it must be set before execute.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * These are static and shared by every request. The single-thread executor runs network calls
     * strictly one after another, in submission order.
     */
    private static final Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    private static final Random random = new Random();
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private ResponseType expectedResponseType;

    /**
     * Forms "name=value" strings, sorts them as whole strings, concatenates them, appends the
     * secret and hashes the result with MD5. For example, b=2 and a=1 with secret s hash
     * "a=1b=2s".
     */
    private static String getSignature(List<NameValuePair> params, String secret) {
        List<String> combinedPairs = new ArrayList<String>(params.size());
        for (NameValuePair p : params) {
            combinedPairs.add(String.format("%s=%s", p.getName(), p.getValue()));
        }

        Collections.sort(combinedPairs);

        StringBuilder concat = new StringBuilder(128);
        for (String s : combinedPairs) {
            concat.append(s);
        }

        concat.append(secret);
        return MD5.md5(concat.toString());
    }

    public void execute(ServerListener listener, ResponseType responseType) {
        // With no active connection, CONNECTION_PROBLEMS is reported immediately. The listener is
        // not stored and no retry is counted.
        if (!InternetConnection.isConnectionActive(SPApplication.getInstance())) {
            if (listener != null) {
                listener.onOperationFailed(Error.CONNECTION_PROBLEMS, null);
            }
            return;
        }

        final ArrayList<NameValuePair> paramsToSend = new ArrayList<NameValuePair>(this.params);

        // add service params
        paramsToSend.add(new BasicNameValuePair("method", method.name));
        paramsToSend.add(new BasicNameValuePair("v", Consts.API_VERSION));
        // The timestamp is in seconds, and the random long varies between calls, so each attempt
        // signs a different string.
        paramsToSend.add(new BasicNameValuePair("timestamp", Long.toString(System.currentTimeMillis() / 1000)));
        paramsToSend.add(new BasicNameValuePair("random", Long.toString(random.nextLong())));

        // add user params
        if (user != null && !TextUtils.isEmpty(user.getUserId())) {
            paramsToSend.add(new BasicNameValuePair("userId", user.getUserId()));
        }

        // add signature
        if (method != Consts.Method.REGISTER_ANONYMOUS) {
            paramsToSend.add(new BasicNameValuePair("sig", getSignature(paramsToSend, user.getSecret())));
        }

        // The HttpPost is only sent on the image path; the form path goes through
        // SharedHTTPClient.executePost.
        final HttpPost post = new HttpPost(Consts.API_URL);
        if (img != null) {
            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                for (NameValuePair p : paramsToSend) {
                    entity.addPart(p.getName(), new StringBody(p.getValue()));
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is rethrown unchecked, from the calling thread, before
                // anything is queued.
                throw new RuntimeException(e);
            }
            entity.addPart("image", new FileBody(img));
            post.setEntity(entity);
        }

        // Stored before the task is queued, because completeExecution and retry read these fields.
        this.listener = listener;
        this.expectedResponseType = responseType;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    SPResponse response = img == null ? new SPResponse(method,
                            SharedHTTPClient.executePost(Consts.API_URL, paramsToSend, timeout, timeout)) : new SPResponse(
                            method, SharedHTTPClient.getSharedClient().execute(post));

                    completeExecution(response);
                } catch (Exception exc) {
                    completeExecution(new SPResponse(method, Error.CONNECTION_PROBLEMS));
                }
            }
        });
    }

    /**
     * Results are posted to the main looper, so listener callbacks and retries always run on the
     * main thread.
     */
    private void completeExecution(final SPResponse response) {
        mainLoopHandler.post(new Runnable() {

            @Override
            public void run() {
                // A throttled response is retried without calling the listener; it hears only the
                // final outcome.
                if (response.getError() == Error.TOO_MANY_REQUESTS) {
                    retry();
                } else {
                    // no retry
                    if (listener != null) {
                        if (response.isSuccessful()) {
                            try {
                                // The expected type selects the accessor. The try also covers the
                                // listener call, so an exception from either one is reported as
                                // INVALID_RESPONSE.
                                switch (expectedResponseType) {
                                    case JSON_OBJECT:
                                        listener.onOperationComplete(response.getObjectValue());
                                        break;

                                    case JSON_ARRAY:
                                        listener.onOperationComplete(response.getArrayValue());
                                        break;

                                    case BOOLEAN:
                                        listener.onOperationComplete(response.getBooleanValue());
                                        break;

                                    case NOTHING:
                                        listener.onOperationComplete(null);
                                        break;
                                }
                            } catch (Exception exc) {
                                listener.onOperationFailed(Error.INVALID_RESPONSE, null);
                            }
                        } else {
                            // Server-side failures pass both the mapped error and the server's
                            // message to the listener.
                            listener.onOperationFailed(response.getError(), response.getErrorMessage());
                        }
                    }
                }
            }
        });
    }
}
