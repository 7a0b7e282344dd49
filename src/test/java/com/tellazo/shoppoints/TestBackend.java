package com.tellazo.shoppoints;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.RewardItem;
import com.tellazo.shoppoints.model.RewardsGroup;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.utils.Locator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.ReplacementServer;
import stubs.social.SocialServer;

/**
 * The replacement backend on the port that the app's addresses point at (pom: stubs.server.port), and a wait that
 * runs the main looper while requests are answered on other threads; the current user and what the app's model gets
 * from the backend.
 */
public final class TestBackend {

    /** What the microphone hears: one frame of samples, repeated; silence when empty. */
    public static volatile short[] air = new short[0];

    /**
     * Each is started on first use and then kept for every later call in the JVM.
     */
    private static ReplacementServer server;
    private static SocialServer social;

    private TestBackend() {
    }

    /**
     * Returns the backend, starting it on the first call on the port in stubs.server.port. The
     * microphone source is installed on every call, not only the first.
     */
    public static ReplacementServer server() {
        // As on a device, the microphone gives nothing more once recording stops (Robolectric's keeps giving).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Once recording stops, reads get 0 samples, so the reading loop sees an end.
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return 0;
                }
                // Read the volatile field once, so a frame swapped by another thread mid-read is
                // never mixed with the old one.
                short[] sound = air;
                // Every read starts the frame at index 0, and zeros fill the rest. A frame longer
                // than the request is cut off at size.
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = i < sound.length ? sound[i] : 0;
                }
                return size;
            }
        });
        if (server == null) {
            try {
                server = ReplacementServer.start(Integer.getInteger("stubs.server.port"));
            } catch (IOException e) {
                // Wrapped as unchecked so that callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The social networks' stand-in on the port that the app's social addresses point at (pom: stubs.social.port). */
    public static SocialServer social() {
        if (social == null) {
            try {
                social = SocialServer.start(Integer.getInteger("stubs.social.port"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return social;
    }

    /**
     * Plays the Facebook app that the SDK stand-in starts for a result: signs in to the social stand-in with the
     * app id it was started with and returns the result data it hands back.
     */
    public static Intent facebookApp(Intent request) throws Exception {
        // The property is used as a prefix, so it must end in "/". client_id goes into the query
        // unencoded.
        URL url = new URL(System.getProperty("facebook.graph.url") + "oauth/authorize?client_id=" + request.getStringExtra("client_id"));
        try (InputStream in = url.openStream()) {
            JSONObject grant = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new Intent().putExtra("access_token", grant.getString("access_token")).putExtra("expires_in", grant.getString("expires_in"));
        }
    }

    /**
     * Plays the browser of VKontakte's sign-in page: loads the page the WebView was given, follows its link "allow"
     * or "deny" and tells the WebView's client that the redirect it answers starts loading.
     */
    public static void vkontaktePage(WebView web, String link) throws Exception {
        // Robolectric's WebView loads nothing, so the page is fetched again from the last URL it
        // was given.
        URI url = URI.create(shadowOf(web).getLastLoadedUrl());
        String html;
        try (InputStream in = url.toURL().openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern needs id right before href, separated by one space. link is not quoted, so
        // regex characters in it take effect.
        Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
        if (!href.find()) {
            throw new AssertionError("No link " + link + " in " + html);
        }
        // The href comes from HTML, so "&amp;" is turned back into "&". It is resolved against the
        // page URL, so relative links work.
        HttpURLConnection c = (HttpURLConnection) url.resolve(href.group(1).replace("&amp;", "&")).toURL().openConnection();
        // The redirect is not followed: its Location is what the WebView client would see next.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        // Only onPageStarted is called, with no favicon. The client's reaction to the redirect URL
        // is what the test drives.
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        // The page has finished itself; the system pauses it as the screen below comes back.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause((Activity) web.getContext());
    }

    /** The app's current user. */
    public static User user() {
        return AuthorizationManager.getInstance().getCurrentUser();
    }

    /** Signs the current user up with an email through the app's model and waits until the backend has it. */
    public static void signUp(String email, String password, String firstName, String lastName, User.Sex sex, long birthday) {
        // A one-element array so the anonymous listener can set it. A failure sets nothing, so a
        // refused sign-up ends in waitFor's timeout.
        boolean[] registered = new boolean[1];
        AuthorizationManager.getInstance().register(new AuthorizationManager.OnAuthorizationProgressListener() {
            public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
            }

            public void onAuthorizationComplete() {
                registered[0] = true;
            }
        }, email, password, firstName, lastName, sex, birthday);
        waitFor(() -> registered[0]);
    }

    /** Follows the link in the latest mail or SMS the backend sent the user; returns the page the link answers. */
    public static String confirmLatest(User user) throws Exception {
        // The last entry is the latest. An empty outbox makes getJSONObject(-1) throw.
        JSONArray outbox = server().backend().outbox(user.getUserId());
        return server().backend().confirm(outbox.getJSONObject(outbox.length() - 1).getString("token"));
    }

    /** What the nearby list does with the location it gets: the network's fix at Coffee Corner Tverskaya, until the shop is loaded. */
    public static void loadNearbyShops(User user, String shopId) {
        Screens.locateByNetwork(55.7577, 37.6136);
        // The list is updated only after the locator has a fix, so the request carries that
        // location.
        waitFor(() -> Locator.getInstance().getCurrentLocation() != null);
        user.getDAO().getCloseShopsList().update();
        waitFor(() -> user.getDAO().getShop(shopId) != null);
    }

    /** Puts the backend on maintenance and counts the refused offer loads of a shop from then on. */
    public static int[] offerLoadFailures(String shopId) {
        // Maintenance stays on after this returns. The shop must already be loaded (e.g. by
        // loadNearbyShops), or getShop gives null.
        server().setMaintenance(true);
        int[] failures = new int[1];
        user().getDAO().getShop(shopId).addOnOffersUpdateListener(new OffersOwner.OnOffersUpdateListener() {
            public void onOffersUpdateStarted(OffersOwner owner) {
            }

            public void onOffersUpdated(OffersOwner owner) {
            }

            public void onOffersUpdateFailed(OffersOwner owner, Consts.Error err, String error) {
                failures[0]++;
            }
        });
        return failures;
    }

    /** A reward of the catalogue, its groups loaded first where they have not been. */
    public static Reward reward(String groupId, String rewardId) {
        // getSubgroup needs the top group's data, so the top group is loaded first. Each update is
        // waited for through hasData.
        RewardsGroup top = user().getDAO().getTopRewardsGroup();
        if (!top.hasData()) {
            top.update();
            waitFor(top::hasData);
        }
        RewardsGroup group = top.getSubgroup(groupId);
        if (!group.hasData()) {
            group.update();
            waitFor(group::hasData);
        }
        for (RewardItem item : group.getItems()) {
            if (item instanceof Reward && ((Reward) item).getId().equals(rewardId)) {
                return (Reward) item;
            }
        }
        // The reward id is the message when the group has no such reward.
        throw new AssertionError(rewardId);
    }

    /**
     * Polls for up to 15 s of real time. Each round moves the main looper 10 ms so delayed posts
     * run, then sleeps 10 ms so backend threads can answer. A condition already true returns
     * without running the looper.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Robolectric's SurfaceView never gets a surface: its callbacks never hear of one and it gives no canvas, so what
     * draws on a surface (the add-points animation, the camera preview) never starts. With
     * @Config(shadows = DrawnSurfaceView.class) the surface is created when the view is first laid out and follows
     * its size, as the window system does, and it gives a canvas.
     */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {

        /**
         * Each lock gives a fresh 1×1 canvas: drawing code gets a non-null canvas, and what it
         * draws is dropped.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
        };
        /**
         * -1 means no surface has been created yet.
         */
        private int width = -1, height = -1;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * The same holder is returned, so callbacks registered through getHolder() are the ones
         * the fake emits to.
         */
        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            realView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // surfaceCreated fires on the first layout only, before the first surfaceChanged.
                // The copy lets a callback add or remove callbacks while the list is walked.
                if (width == -1) {
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
                // surfaceChanged fires on the first layout (from -1) and after that only when the
                // view's size really changes.
                if (width != realView.getWidth() || height != realView.getHeight()) {
                    width = realView.getWidth();
                    height = realView.getHeight();
                    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
                }
            });
        }
    }
}
