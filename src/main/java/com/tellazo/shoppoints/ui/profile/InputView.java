/*
 * Builds a form row from the input_view layout: a title, an editable field and an optional bonus
 * badge made of an icon and a number. It reports edits to an OnInputListener: onInputStarted when
 * the field gains focus, and onInputComplete when focus leaves with changed text or when Enter,
 * Next or Done is pressed. previousText holds the text as it was when editing began, and it is
 * what separates a real change from a simple focus change. In "custom input" mode the field cannot
 * take focus, so a tap reports onInputStarted instead, leaving the caller to supply the value some
 * other way.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.Log;

public class InputView extends LinearLayout {

    private TextView titleView;
    private EditText fieldView;
    private ViewGroup accessoryContainer;
    private ImageView accessoryIcon;
    private TextView accessoryText;
    /**
     * Text at the start of the current edit. Focus loss compares against it, and the editor action
     * resets it.
     */
    private CharSequence previousText;
    /**
     * Kept so that setCustomInput can re-apply focusability without changing whether the field is
     * enabled.
     */
    private boolean inputEnabled;
    private boolean customInput;

    public interface OnInputListener {

        public void onInputStarted();

        public void onInputComplete();
    }

    public interface OnEnterPressedListener {

        public void onEnterPressed();
    }

    private OnInputListener listener;
    private OnEnterPressedListener enterListener;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.edit_text_holo_light);
        setWeightSum(100);
        final int padding = isInEditMode() ? 8 : DIPConvertor.dptopx(8);
        // Top padding is 8dp + 2dp = 10dp, while the other sides are 8dp. In the layout editor the
        // dp conversion is skipped and raw pixels (8 and 10) are used.
        final int paddingTop = (isInEditMode() ? 8 : DIPConvertor.dptopx(8)) + (isInEditMode() ? 2 : DIPConvertor.dptopx(2));
        setPadding(padding, paddingTop, padding, padding);
        inflate(getContext(), R.layout.input_view, this);
        titleView = (TextView) findViewById(R.id.title);
        fieldView = (EditText) findViewById(R.id.field);
        accessoryContainer = (ViewGroup) findViewById(R.id.accessoryContainer);
        accessoryIcon = (ImageView) findViewById(R.id.accessory);
        accessoryText = (TextView) findViewById(R.id.accessoryText);
        accessoryContainer.setVisibility(View.GONE);
        fieldView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    previousText = fieldView.getText().toString();
                    if (listener != null) {
                        listener.onInputStarted();
                    }
                } else {
                    // Focus loss always follows a focus gain, which sets previousText. Leaving
                    // with the same text, for example "abc" before and after, fires no callback.
                    if (!previousText.equals(fieldView.getText().toString()) && listener != null) {
                        listener.onInputComplete();
                    }
                }
            }
        });
        
        fieldView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The enter listener runs first, then onInputComplete. previousText is then reset,
                // so the focus loss that follows does not report the same text as complete a
                // second time. Returning false lets the default action, such as moving focus,
                // still happen.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (enterListener != null) {
                        enterListener.onEnterPressed();
                    }
                    if (listener != null) {
                        listener.onInputComplete();
                    }
                    previousText = fieldView.getText().toString();
                }
                return false;
            }
        });

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InputView);

        // Loop through these attributes.
        int count = a.getIndexCount();
        // getIndexCount covers only the attributes actually set in XML, so unset ones keep the
        // layout's defaults.
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.InputView_title:
                    titleView.setText(a.getString(attr));
                    break;

                case R.styleable.InputView_android_inputType:
                    fieldView.setInputType(a.getInt(attr, EditorInfo.TYPE_NULL));
                    break;
                    
                case R.styleable.InputView_android_imeOptions:
                    fieldView.setImeOptions(a.getInt(attr, EditorInfo.TYPE_NULL));
                    break;

                case R.styleable.InputView_titleWidth:
                    // titleWidth sets a fixed pixel width on the title, and its height fills the
                    // row.
                    titleView.setLayoutParams(new LayoutParams(a.getDimensionPixelSize(attr, 0), LayoutParams.MATCH_PARENT));
                    break;

                default:
                    Log.d("Unknown attribute for " + getClass().toString() + ": " + attr);
                    break;
            }
        }
        // Returns the TypedArray to the framework's pool. It must not be read after this call.
        a.recycle();
        
        // Applied after attribute parsing, so the field starts editable and focusable while
        // customInput is still false.
        setInputEnabled(true);
    }
    
    /**
     * The argument is in dp and is converted here; for example, 48 becomes 48dp of right padding.
     * The other paddings keep their current pixel values.
     */
    public void setPaddingRight(int paddingRight) {
        fieldView.setPadding(fieldView.getPaddingLeft(), fieldView.getPaddingTop(), DIPConvertor.dptopx(paddingRight), fieldView.getPaddingBottom());
    }

    public void setValue(String value) {
        fieldView.setText(value);
    }

    public String getValue() {
        return fieldView.getText().toString();
    }

    /**
     * When true, taps report onInputStarted in place of focus, because setInputEnabled then makes
     * the field non-focusable. Calling setInputEnabled again applies that focusability at once.
     */
    public void setCustomInput(boolean customInput) {
        this.customInput = customInput;
        if (customInput) {
            fieldView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onInputStarted();
                    }
                }
            });
        } else {
            fieldView.setOnClickListener(null);
        }
        
        setInputEnabled(inputEnabled);
    }

    /**
     * The field stays clickable whenever it is enabled, even in custom input mode, so the tap
     * handler can still fire. Focus is allowed only when it is enabled and not in custom mode.
     */
    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        fieldView.setEnabled(enabled);
        fieldView.setFocusable(enabled && !customInput);
        fieldView.setFocusableInTouchMode(enabled && !customInput);
        fieldView.setClickable(enabled);
    }

    /**
     * Zero or below hides the badge. For example, 15 shows the tiny point icon next to the text
     * "15".
     */
    public void setBonus(int bonus) {
        if (bonus <= 0) {
            accessoryContainer.setVisibility(View.GONE);
        } else {
            accessoryContainer.setVisibility(View.VISIBLE);
            accessoryIcon.setImageResource(R.drawable.point_tiny);
            accessoryText.setVisibility(View.VISIBLE);
            accessoryText.setText(Integer.toString(bonus));
        }
    }

    public View getBonusIcon() {
        return accessoryIcon;
    }

    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(fieldView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public OnInputListener getOnInputListener() {
        return listener;
    }

    public void setOnInputListener(OnInputListener listener) {
        this.listener = listener;
    }

    public OnEnterPressedListener getOnEnterPressedListener() {
        return enterListener;
    }

    public void setOnEnterPressedListener(OnEnterPressedListener enterListener) {
        this.enterListener = enterListener;
    }

    public void setText(String text) {
        fieldView.setText(text);
    }

    /**
     * Toggles only the enabled state and leaves inputEnabled as it is, so a later setCustomInput
     * restores the stored value.
     */
    public void setEditEnabled(boolean enabled) {
        fieldView.setEnabled(enabled);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        fieldView.addTextChangedListener(watcher);
    }

    /**
     * Moves the cursor to that index. The value must not exceed the current text length.
     */
    public void setSelection(int length) {
        fieldView.setSelection(length);
    }

}
