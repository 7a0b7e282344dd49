/*
 * Shows the current user's avatar full size over a half-transparent black backdrop, with a spinner
 * centred until the image arrives. The image is requested only after the first layout pass, so the
 * request can use the view's real width and height. A tap anywhere removes the view from its
 * parent.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.utils.ImagesCache;

public class FullscreenImageView extends RelativeLayout {
    
    private ImageView avatarView;
    private ProgressBar avatarLoadingIndicator;
    
    public FullscreenImageView(Context context) {
        super(context);
        // 0x80 alpha is 128 of 255, so the content behind stays about half visible.
        setBackgroundColor(0x80000000);
        
        avatarView = new ImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image view fills the whole overlay, and FIT_CENTER keeps the aspect ratio.
        addView(avatarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        avatarLoadingIndicator = new ProgressBar(context);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(avatarLoadingIndicator, lp);
        // Before the first layout, getWidth and getHeight return 0. Waiting for the global layout
        // lets Image.load get the real size for the avatar URL.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                User user = AuthorizationManager.getInstance().getCurrentUser();
                // Clears any old bitmap and shows the spinner before the asynchronous load begins.
                avatarView.setImageBitmap(null);
                avatarLoadingIndicator.setVisibility(View.VISIBLE);
                Image.load(user.getAvatarUrl(), avatarView.getWidth(), avatarView.getHeight(), true, false, new ImagesCache.OnImageLoadedListener() {
                    @Override
                    public void imageLoaded(String url, Bitmap image) {
                            avatarView.setImageBitmap(image);
                            avatarLoadingIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void imageError(String url, int errorCode) {
                        // On failure only the spinner is hidden, so the image area stays empty.
                        avatarLoadingIndicator.setVisibility(View.GONE);
                    }
                });
                // Removes itself so the avatar loads only once, not again on every later layout.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the parent is a ViewGroup. After removal, the overlay and its listeners
                // are no longer shown.
                final ViewGroup rootLayout = (ViewGroup) getParent();
                rootLayout.removeView(FullscreenImageView.this);
            }
        });
    }
}
