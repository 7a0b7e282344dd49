/*
 * Loads server images by id and size through ImagesCache. Concurrent requests for the same id and
 * size are merged into one load. The cloud host is tried first. On a 404, the image is fetched
 * from the API host and stored in the cache under the cloud URL. When the load finishes, every
 * waiting listener is notified and the pending entry is removed.
 */
package com.tellazo.shoppoints.model.server;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.ImagesCache.OnImageLoadedListener;
import com.tellazo.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpStatus;

public final class Image {

    private Image() {
        // Throws so the class cannot be instantiated, even reflectively.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the key and URL tail; for example, id "abc" at 100 by 50 gives "abc_100x50".
     */
    private static String getUrlPostfix(String imageId , int width, int height) {
        StringBuilder builder = new StringBuilder(64);

        builder.append(imageId);
        builder.append('_');
        builder.append(width);
        builder.append('x');
        builder.append(height);

        return builder.toString();
    }

    /**
     * Convenience overload that allows neither synchronous disk reads nor synchronous network
     * reads.
     */
    public static void load(String imageId, int width, int height, OnImageLoadedListener listener) {
        load(imageId, width, height, false, false, listener);
    }

    /**
     * Maps each postfix to the listeners waiting on it. A key is present from the first request
     * until the success or failure handler removes it.
     */
    private static HashMap<String, ArrayList<OnImageLoadedListener>> imagesBeingLoaded =
            new HashMap<String, ArrayList<ImagesCache.OnImageLoadedListener>>();

    public static void load(String imageId, int width, int height, boolean allowSynchroniousDiskRead,
                            boolean allowSynchroniousNetworkRead, final OnImageLoadedListener listener) {

        if (TextUtils.isEmpty(imageId)) {
            Log.w("Failed attemp to get image with size " + width + " " + height + " (image id is empty)");
            // An empty id never reaches the cache. The listener is told at once, with a null URL
            // and status 500.
            listener.imageError(null, 500);
            return;
        }

        // The size is part of the key, so one image at two sizes is loaded twice.
        final String urlPostfix = getUrlPostfix(imageId, width, height);

        // check if image is being loaded
        ArrayList<OnImageLoadedListener> listenersForImage = imagesBeingLoaded.get(urlPostfix);
        // A load for this key is already in flight; this listener joins the list and receives that
        // load's result.
        if (listenersForImage != null) {
            listenersForImage.add(listener);
            return;
        }
        else {
            listenersForImage = new ArrayList<ImagesCache.OnImageLoadedListener>();
            listenersForImage.add(listener);
            imagesBeingLoaded.put(urlPostfix, listenersForImage);
        }

        // The first attempt goes to the cloud host, using the caller's synchronous-read flags.
        ImagesCache.getInstance().loadImage(Consts.BASE_CLOUD_URL + urlPostfix,
                allowSynchroniousDiskRead, allowSynchroniousNetworkRead,
                new OnImageLoadedListener() {

                    @Override
                    public void imageLoaded(String url, Bitmap image) {
                        onImageLoaded(urlPostfix, image);
                    }

                    @Override
                    public void imageError(String url, int statusCode) {
                        // Only a 404 triggers the fallback; any other status fails all waiting
                        // listeners at once.
                        if (statusCode == HttpStatus.SC_NOT_FOUND) {
                            // fall back to the API host
                            ImagesCache.getInstance().loadImage(Consts.BASE_URL + urlPostfix, new OnImageLoadedListener() {

                                @Override
                                public void imageLoaded(String url, Bitmap image) {
                                    // store to cloud cache
                                    ImagesCache.getInstance().storeImage(Consts.BASE_CLOUD_URL + urlPostfix, image);

                                    // Listeners receive the cloud URL even when the bitmap came
                                    // from the fallback host.
                                    onImageLoaded(urlPostfix, image);
                                }

                                @Override
                                public void imageError(String url, int statusCode) {
                                    onImageLoadFailed(urlPostfix, statusCode);
                                }
                            });
                        } else {
                            onImageLoadFailed(urlPostfix, statusCode);
                        }
                    }
                });
    }

    /**
     * Delivers the bitmap to every waiting listener, then removes the key so the next request
     * starts a fresh load.
     */
    private static void onImageLoaded(String urlPostfix, Bitmap image) {
        ArrayList<OnImageLoadedListener> listeners = imagesBeingLoaded.get(urlPostfix);

        for (OnImageLoadedListener listener : listeners) {
            listener.imageLoaded(Consts.BASE_CLOUD_URL + urlPostfix, image);
        }

        imagesBeingLoaded.remove(urlPostfix);
    }

    /**
     * Passes the status code to every waiting listener, then removes the key so a later request
     * can try again.
     */
    private static void onImageLoadFailed(String urlPostfix, int statusCode) {
        ArrayList<OnImageLoadedListener> listeners = imagesBeingLoaded.get(urlPostfix);

        for (OnImageLoadedListener listener : listeners) {
            listener.imageError(Consts.BASE_CLOUD_URL + urlPostfix, statusCode);
        }

        imagesBeingLoaded.remove(urlPostfix);
    }
}
