/*
 * Draws the page numbers 1 to pagesCount in a row centred in the view and marks the selected one
 * with an underline bar or a filled oval, depending on the indicatorStyle XML attribute. The
 * constructor reads the style, colours the paints for it and measures the glyph "0"; that size
 * becomes the slot every number is centred in. getContentWidth and getContentHeight build the
 * content box from the slot size, onMeasure reports it for wrap sizes and onDraw centres it in the
 * actual bounds. The setters redraw but do not request a new layout.
 */
package com.tellazo.shoppoints.ui.tutorial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.DIPConvertor;

public class PageNumberIndicator extends View {

    /**
     * The order matters: the XML integer is used as an index into values(), so 0 is
     * ACTIVE_UNDERLINED and 1 is ACTIVE_IN_CIRCLE.
     */
    public enum Style {
        ACTIVE_UNDERLINED,
        ACTIVE_IN_CIRCLE,
    }
    
    /**
     * selectedPage is zero-based and defaults to 0, the first number.
     */
    private int pagesCount = 6;
    private int selectedPage;
    private Style style = Style.ACTIVE_UNDERLINED;
    
    /**
     * Gap between number slots; the two values below are the gap from the digit's bottom to the
     * underline and the underline's thickness.
     */
    private final int MARGIN_PX = DIPConvertor.dptopx(8);
    private final int SELECTION_OFFSET_PX = DIPConvertor.dptopx(4);
    private final int SELECTION_HEIGHT_PX = DIPConvertor.dptopx(2);
    
    private TextPaint normalTextPaint;
    private TextPaint selectedTextPaint;
    private Paint selectionPaint;
    
    /**
     * Reused on every draw so onDraw allocates no rectangles.
     */
    private Rect tmpRect = new Rect();
    private RectF tmpRectF = new RectF();
    
    /**
     * Size of the "0" glyph in normalTextPaint; each number is centred in a slot of this width.
     */
    private int digitWidth;
    private int digitHeight;
    
    public PageNumberIndicator(Context context) {
        this(context, null);
    }

    public PageNumberIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(getResources().getColor(R.color.white));
        
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PageNumberIndicator);
        int attr;

        for (int i = 0; i < typedArray.getIndexCount(); ++i) {
            attr = typedArray.getIndex(i);
            switch (attr) {
            // style attribute
            case R.styleable.PageNumberIndicator_indicatorStyle:
                // An absent attribute leaves the ACTIVE_UNDERLINED default set in the field.
                style = Style.values()[typedArray.getInt(attr, 0)];
                break;
            default:
                break;
            }
        }
        typedArray.recycle();
        
        normalTextPaint = new TextPaint();
        normalTextPaint.setTextSize(DIPConvertor.dptopx(12));
        normalTextPaint.setAntiAlias(true);
        selectedTextPaint = new TextPaint();
        selectedTextPaint.setTextSize(DIPConvertor.dptopx(12));
        selectedTextPaint.setAntiAlias(true);
        selectionPaint = new Paint();
        
        // Only the circle style sets the selection paint to fill with anti-aliasing; the underline
        // bar uses the paint's defaults.
        if (style == Style.ACTIVE_UNDERLINED) {
            normalTextPaint.setColor(getResources().getColor(R.color.text_light_gray));
            selectedTextPaint.setColor(getResources().getColor(R.color.text_dark));
            selectionPaint.setColor(getResources().getColor(R.color.teal));
        } else if (style == Style.ACTIVE_IN_CIRCLE) {
            normalTextPaint.setColor(getResources().getColor(R.color.text_dark));
            selectedTextPaint.setColor(getResources().getColor(R.color.white_transparent));
            selectionPaint.setColor(getResources().getColor(R.color.teal));
            selectionPaint.setStyle(Paint.Style.FILL);
            selectionPaint.setAntiAlias(true);
        }
        
        Rect bounds = new Rect();
        // Both text paints use the same 12 dp size, so measuring with one gives the slot size for
        // both.
        normalTextPaint.getTextBounds("0", 0, 1, bounds);
        digitWidth = bounds.right - bounds.left;
        digitHeight = bounds.bottom - bounds.top;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        // invalidate only redraws; a wrap_content width measured for the old count is kept until
        // something else triggers layout.
        invalidate();
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
        invalidate();
    }

    private int getContentWidth() {
        // Slots plus the gaps between them, e.g. 6 pages with a 7 px digit and an 8 px margin give
        // 6*7 + 5*8 = 82 px.
        return pagesCount * digitWidth + (pagesCount - 1) * MARGIN_PX;
    }
    
    private int getContentHeight() {
        // Underlined needs room for the digit, the offset and the bar; the circle style adds one
        // margin around the digit.
        return style == Style.ACTIVE_UNDERLINED
                ? digitHeight + SELECTION_OFFSET_PX + SELECTION_HEIGHT_PX
                        : digitHeight + MARGIN_PX;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        
        // Nothing is drawn until the view has a non-zero size.
        if (w != 0 && h != 0) {
            int cw = getContentWidth();
            int ch = getContentHeight();
            // Centres the content box; when the box is larger than the view these offsets go
            // negative and the content is clipped on both sides.
            int baseOffsetX = (w - cw) / 2;
            int baseOffsetY = (h - ch) / 2;
            int textOffset;

            if (style == Style.ACTIVE_UNDERLINED) {
                // textOffset is the text baseline; here it reduces to baseOffsetY + digitHeight,
                // leaving the offset and bar below the digits.
                textOffset = ch - SELECTION_OFFSET_PX - SELECTION_HEIGHT_PX + baseOffsetY;
            } else {
                // Reduces to about h/2 + digitHeight/2, which centres the digit vertically inside
                // the circle.
                textOffset = ch + baseOffsetY - (MARGIN_PX / 2);
            }
            if (style == Style.ACTIVE_UNDERLINED) {
                tmpRect.top = digitHeight + baseOffsetY + SELECTION_OFFSET_PX;
                tmpRect.bottom = tmpRect.top + SELECTION_HEIGHT_PX;
                // Left edge of the selected slot, e.g. page 2 with an 8 px margin and a 7 px digit
                // starts 30 px after baseOffsetX.
                int xo = baseOffsetX + selectedPage * (MARGIN_PX + digitWidth);
                tmpRect.left = xo;
                tmpRect.right = tmpRect.left + digitWidth;
                canvas.drawRect(tmpRect, selectionPaint);
            } else {
                // The oval spans the full view height and is h wide, centred on the slot's centre,
                // so it draws a circle of diameter h.
                tmpRectF.top = 0;
                tmpRectF.bottom = h;
                int xo = baseOffsetX + selectedPage * (MARGIN_PX + digitWidth);
                tmpRectF.left = digitWidth / 2 + xo - (h / 2);
                tmpRectF.right = digitWidth / 2 + xo + (h / 2);
                canvas.drawOval(tmpRectF, selectionPaint);
            }
            
            for (int i = 0; i < pagesCount; i++) {
                String text = Integer.toString(i + 1);
                TextPaint textPaint;
                if (i == selectedPage) {
                    textPaint = selectedTextPaint;
                } else {
                    textPaint = normalTextPaint;
                }
                // Each number is measured with its own paint and shifted by half the difference so
                // it sits centred in its slot.
                int thisDigitWidth = (int) textPaint.measureText(text);
                int xoffset = (MARGIN_PX + digitWidth) * i + baseOffsetX + (digitWidth - thisDigitWidth) / 2;
                canvas.drawText(text, xoffset, textOffset, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthConstraint = MeasureSpec.getSize(widthMeasureSpec);
        int heightConstraint = MeasureSpec.getSize(heightMeasureSpec);
        
        int measuredWidth;
        int measuredHeight;

        // EXACTLY takes the parent's size, AT_MOST takes the content size capped by the limit, and
        // UNSPECIFIED takes the content size as is.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthConstraint;
        } else {
            measuredWidth = getContentWidth();
            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthConstraint);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightConstraint;
        } else {
            measuredHeight = getContentHeight();
            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightConstraint);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
