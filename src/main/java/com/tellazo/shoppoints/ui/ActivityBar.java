/*
 * A horizontal bar with a back area, a title, a "done" area and a row of image buttons that
 * callers add at runtime. The title and hideBackButton XML attributes are read once in the
 * constructor. Tapping the back area finishes the hosting Activity. startEditing and commitEditing
 * switch the bar between normal and edit mode, guarded by isEditing, and report each switch to an
 * optional OnEditingListener.
 */
package com.tellazo.shoppoints.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.Log;

/**
 * Widget resembling an ActionBar.
 */
public class ActivityBar extends LinearLayout {
	
	/**
	 * onEditingStart fires only when startEditing actually enters edit mode; onEditingFinished
	 * fires whenever commitEditing leaves it, forced or not.
	 */
	public interface OnEditingListener {
		public void onEditingStart();
		public void onEditingFinished();
	}

	private ViewGroup backContainer;
	private ViewGroup doneContainer;
	private ViewGroup buttonsContainer;
	/**
	 * After construction this is read only by a forced commitEditing.
	 */
	private boolean backButtonDisabled;
	private TextView titleView;
	/**
	 * Guards both edit methods, so repeated calls neither toggle views nor notify the listener
	 * twice.
	 */
	private boolean isEditing;
	
	private OnEditingListener editingListener;
	
	public ActivityBar(Context context) {
		this(context, null);
	}

	public ActivityBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		

		setBackgroundResource(R.drawable.action_bar_bg);
		
		setOrientation(HORIZONTAL);
		setWeightSum(1f);
		
		LayoutInflater.from(context).inflate(R.layout.activity_bar, this);
		
		backContainer = (ViewGroup) findViewById(R.id.backContainer);
		doneContainer = (ViewGroup) findViewById(R.id.doneContainer);
		
		titleView = (TextView)findViewById(R.id.titleView);		
		
		buttonsContainer = (ViewGroup) findViewById(R.id.buttonsContainer);

		backContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The bar must be created with an Activity context, or this cast throws on click.
				Activity activity = (Activity) getContext();
				activity.finish();

			}
		});
		
		// Ends edit mode, puts back the non-editing views and notifies the listener.
		doneContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				commitEditing(true);
			}
		});

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ActivityBar);
		
		
	    // getIndexCount covers only attributes actually set in XML, so unset ones keep their field
	    // defaults.
	    int N = a.getIndexCount();
	    for (int i = 0; i < N; ++i) {
	        int attr = a.getIndex(i);
	        switch (attr)
	        {
	            // title
	            case R.styleable.ActivityBar_android_title:
	            	titleView.setText(a.getString(attr));
	            	break;
	            // backButtonDisabled
	            case R.styleable.ActivityBar_hideBackButton:
	            	if (a.getBoolean(attr, false)) {
	            		backButtonDisabled = true;
	            	}
	            	break;
	            default:
	                Log.d("Unknown attribute for " + this.getClass().toString() + ": " + attr);
	        }
	    }
	    // The TypedArray is recycled once all attributes have been read; it must not be read after
	    // this.
	    a.recycle();
	    
	    if (backButtonDisabled) {
	    	// INVISIBLE keeps the area's layout space here, while a forced commitEditing uses
	    	// GONE.
	    	backContainer.setVisibility(INVISIBLE);
	    } else {
	    	backContainer.setVisibility(VISIBLE);
	    }
	    
	    // The done area takes no space until startEditing shows it.
	    doneContainer.setVisibility(GONE);
	}
	
	
	
	
	
	/**
	 * Appends in call order; each button is 48dp wide, as tall as the container, with 2dp top
	 * padding, and is returned so the caller can change or remove it.
	 */
	public View addButton(int imageResId, OnClickListener click) {
		
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(imageResId);
		button.setBackgroundResource(R.drawable.list_light_selector);
		button.setOnClickListener(click);
		button.setPadding(0, DIPConvertor.dptopx(2), 0, 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DIPConvertor.dptopx(48), LayoutParams.MATCH_PARENT);	
		buttonsContainer.addView(button, lp);
		
		return button;
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setBackButtonHidden(boolean isHidden) {
		
		// Stores the flag only; the views change at the next commitEditing(true).
		backButtonDisabled = isHidden;
	}
	
	public void setOnEditingListener(OnEditingListener editingListener) {
		this.editingListener = editingListener;
		
	}
	
	public void startEditing() {
		if (!isEditing) {
			isEditing = true;
			// GONE, not INVISIBLE, so the done area takes the back area's slot.
			backContainer.setVisibility(GONE);
			doneContainer.setVisibility(VISIBLE);

			if (editingListener != null) {
				editingListener.onEditingStart();
			}
		}
	}

	public void commitEditing(boolean force) {
		if (isEditing) {
			isEditing = false;
			// With force false the flag is cleared and the listener notified, but done stays
			// visible and back stays gone until the caller changes them.
			if (force)
			{
				if (backButtonDisabled) {
					backContainer.setVisibility(GONE);
				} else {
					backContainer.setVisibility(VISIBLE);
				}
				doneContainer.setVisibility(GONE);

			}
			if (editingListener != null) {
				editingListener.onEditingFinished();
			}

		} 
	}
}
