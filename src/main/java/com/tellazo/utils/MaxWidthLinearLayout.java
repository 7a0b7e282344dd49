/*
 * Caps the sizes a LinearLayout is offered during measurement at a maximum width and height read
 * from XML attributes, while keeping the parent's measure modes.
 */
package com.tellazo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tellazo.shoppoints.R;

public class MaxWidthLinearLayout extends LinearLayout {

    // allocate max. possible size by default
    private int maxWidth = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE means no cap; the single-argument constructor leaves both dimensions
     * uncapped.
     */
    private int maxHeight = Integer.MAX_VALUE;


    /**
     * Constructor from Android API.
     */
    public MaxWidthLinearLayout(Context context) {
        super(context);
    }


    /**
     * Constructor from Android API.
     */
    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidth);
        // A missing attribute falls back to Integer.MAX_VALUE, so that dimension stays uncapped.
        maxWidth = typedArray.getDimensionPixelSize(R.styleable.MaxWidth_maxWidth, Integer.MAX_VALUE);
        maxHeight = typedArray.getDimensionPixelSize(R.styleable.MaxWidth_maxHeight, Integer.MAX_VALUE);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);

        // Only the size is clamped and the mode is kept. E.g. EXACTLY 1080 px with maxWidth 600
        // becomes EXACTLY 600, while AT_MOST 400 is left unchanged.
        if (specSizeW > maxWidth) {
            specSizeW = maxWidth;
        }

        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specSizeH > maxHeight) {
            specSizeH = maxHeight;
        }
        // LinearLayout then measures its children against the capped specs.
        super.onMeasure(MeasureSpec.makeMeasureSpec(specSizeW, specModeW),
                MeasureSpec.makeMeasureSpec(specSizeH, specModeH));
    }

}
