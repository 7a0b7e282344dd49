package com.tellazo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellazo.shoppoints.R;

/**
 * Page control in Cocoa Touch speak'n :)
 */
public class PageControl extends LinearLayout {
    public static final int DISTANCE_BETWEEN_DOTS_DP = 10;

    /** Drawable to be shown as dot */
    private int dotRes = R.drawable.dot_selector;

    /** Count of the pages */
    private int pagesCount;

    /** Selected page */
    private int selectedPage;


    public PageControl(Context context) {
        this(context, null);
    }


    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PageControl);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.PageControl_dot_selector:
                    dotRes = typedArray.getResourceId(attr, R.drawable.dot_selector);
                    break;

                default:
                    Log.d("Unknown attribute for " + getClass().toString() + ": " + attr);
            }
        }
        typedArray.recycle();
    }


    private void addDot() {
        ImageView dotImageView = new ImageView(getContext());
        dotImageView.setImageResource(dotRes);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Half the spacing is set on each side, so neighbouring dots are DISTANCE_BETWEEN_DOTS_DP
        // apart.
        int marginPixels = DIPConvertor.dptopx(DISTANCE_BETWEEN_DOTS_DP / 2);
        params.topMargin = marginPixels;
        params.leftMargin = marginPixels;
        params.rightMargin = marginPixels;
        params.bottomMargin = marginPixels;
        dotImageView.setLayoutParams(params);
        addView(dotImageView);
    }


    /**
     * Returns number between provided boundaries.
     */
    private int clamp(int number, int min, int max) {
        return Math.max(min, Math.min(max, number));
    }


    /**
     * Returns pages count.
     */
    public int getPagesCount() {
        return pagesCount;
    }


    /**
     * Set pages count.
     */
    public void setPagesCount(int count) {
        pagesCount = count;
        refillDots(getWidth());
    }


    @Override
    protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the refill runs after the current layout pass instead of changing children
        // during it.
        post(new Runnable() {
            @Override
            public void run() {
                refillDots(w);
            }
        });
    }

    /**
     * Refills dots for given width.
     */
    private void refillDots(int width) {
        // Before layout the width is 0; dots are built later from onSizeChanged.
        if (width == 0) return;

        // for now fullsize dot give the same size as selected
        int dotWidth = getContext().getResources().getDrawable(dotRes).getIntrinsicWidth();
        int spaceBetweenDotsPixels = DIPConvertor.dptopx(DISTANCE_BETWEEN_DOTS_DP);
        // here are the case when insufficient width (of layout) results in cutting off the edge dots
        int horizontalPaddingsPixels = DIPConvertor.dptopx(16);

        // Only as many dots as fit are shown, and never more than pagesCount. For example, 320 px
        // width, 16 px padding, 10 px dots and 10 px spacing gives (320-16)/20 = 15 dots.
        int dotsCount = (width - horizontalPaddingsPixels) / (dotWidth + spaceBetweenDotsPixels);
        removeAllViews();

        for (int i = 0; i < pagesCount && i < dotsCount; ++i) {
            addDot();
        }

        // reselect the page
        setSelectedPage(clamp(selectedPage, 0, pagesCount - 1));
    }


    /**
     * Returns selected page.
     */
    public int getSelectedPage() {
        return selectedPage;
    }


    /**
     * Indicates selected page.
     */
    public void setSelectedPage(int index) {
        selectedPage = index;
        if (getChildCount() == 0) return;

        // calculate exactly number of dot, which should be selected
        while (index > getChildCount() - 1) {
            index -= getChildCount();
        }

        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setSelected(i == index);
        }
    }
}
