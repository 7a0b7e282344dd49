/*
 * Full-size layer that animates a bitmap snapshot of a view from one screen rect to another.
 * animateOnRoot draws the source into a bitmap, places it at the source's position relative to
 * root, and adds itself to root. It then scales and translates the copy over 500 ms and plays a
 * sound. The caller's listener gets start and end, and the caller removes this view from root
 * afterwards.
 */
package com.tellazo.shoppoints.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellazo.shoppoints.SoundEngine;

public class AddPointsView extends RelativeLayout {

	private static final int ANIMATION_DURATION_MS = 500;

	private ImageView viewToAnimate;

	private Rect destinationRect;

	private Animation.AnimationListener listener;

	public AddPointsView(Context context) {
		super(context);
	}

	public void animateOnRoot(ViewGroup root, View sourceView, View dstView) {
		Rect dstRect = new Rect();
		// Both rects are global, so the overload works across containers of the same window.
		dstView.getGlobalVisibleRect(dstRect);
		Rect sourceRect = new Rect();
		sourceView.getGlobalVisibleRect(sourceRect);

		animateOnRoot(root, sourceView, sourceRect, dstRect);
	}

	public void animateOnRoot(ViewGroup root, View sourceView, Rect viewRect, Rect dstRect) {
		// The bitmap takes the view's full size, but the copy is laid out at the visible rect's
		// size, so a partly clipped source is stretched to fit it.
		int width = sourceView.getWidth();
		int height = sourceView.getHeight();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		sourceView.draw(canvas);

		destinationRect = dstRect;
		
		Rect rootRect = new Rect();
		root.getGlobalVisibleRect(rootRect);
		
		viewToAnimate = new ImageView(getContext());
		viewToAnimate.setImageBitmap(bmp);
		addView(viewToAnimate, viewRect.width(), viewRect.height());

		RelativeLayout.LayoutParams lp = (LayoutParams) viewToAnimate.getLayoutParams();
		// Converts global to root-relative, e.g. a source at left 300 inside a root at left 100
		// gets a 200 margin.
		lp.leftMargin = viewRect.left - rootRect.left;
		lp.topMargin = viewRect.top - rootRect.top;
		viewToAnimate.requestLayout();
		

		root.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TranslateAnimation translateAnimation = new TranslateAnimation(0,
				destinationRect.left - viewRect.left, 0, destinationRect.top
						- viewRect.top);
		
		
		translateAnimation.setDuration(ANIMATION_DURATION_MS);
		// Only widths set the scale, applied to both axes, e.g. 240 over 120 gives 2; the default
		// pivot is the copy's top-left corner.
		float scale = (float) destinationRect.width() / viewRect.width();
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale);
		scaleAnimation.setDuration(ANIMATION_DURATION_MS);

		// Passing true makes both children share the set's linear interpolator and 500 ms
		// duration.
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(scaleAnimation);
		animation.addAnimation(translateAnimation);
		animation.setDuration(ANIMATION_DURATION_MS);
		animation.setInterpolator(new LinearInterpolator());
		// Keeps the copy at its final size and place until it is removed.
		animation.setFillAfter(true);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		});
		viewToAnimate.startAnimation(animation);
		// The sound starts with the animation, not when it ends.
		SoundEngine.getInstance().playSound(SoundEngine.Sound.SPHERE);
	}

	public Animation.AnimationListener getAnimationListener() {
		return listener;
	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		this.listener = listener;
	}

}
