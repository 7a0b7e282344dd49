/*
 * Serves as a FrameLayout base for screens built as views. It provides empty lifecycle hooks for
 * subclasses to override, a main-thread Handler, and helpers that fetch strings and inflate a
 * layout into the view.
 */
package com.tellazo.shoppoints.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class BaseView extends FrameLayout {

    /**
     * One Handler is shared by all instances and subclasses; from any thread, it posts work to the
     * main looper.
     */
    protected static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public BaseView(Context context) {
        this(context, null);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void onCreate(Bundle savedInstanceState) {}
    
    public void onSaveInstanceState(Bundle outState) {}
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    
    public void onResume() {}
    
    public void onPause() {}
    
    public void onDestroy() {}
    
    protected String getString(int res) {
        return getContext().getString(res);
    }
    
    protected void setContentView(int layoutRes) {
        // Inflates with this view as parent and attaches the result, so calling it twice stacks
        // two layouts instead of replacing the first.
        LayoutInflater.from(getContext()).inflate(layoutRes, this);
    }
}
