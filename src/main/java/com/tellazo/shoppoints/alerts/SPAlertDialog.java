/*
 * Draws a `Messenger.Message` into the custom `alert_dialog` layout instead of the stock
 * `AlertDialog` content. The message and an optional custom view are stored by the constructor or
 * by the package setters, and `onCreate` reads them once when the dialog is first created.
 * Depending on which fields are set, `onCreate` hides the title, icon, text or button row. It then
 * picks one of four layouts: a list of option rows, no buttons with tap-to-dismiss, one full-width
 * button, or two buttons.
 */
package com.tellazo.shoppoints.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.DIPConvertor;

public class SPAlertDialog extends AlertDialog {
    private Messenger.Message message;
    private View customView;

    /**
     * Leaves the message unset. A subclass must call `setMessage` before the dialog is shown.
     */
    protected SPAlertDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    public SPAlertDialog(Context context, Messenger.Message message) {
        this(context, message, null);
    }

    public SPAlertDialog(Context context, Messenger.Message message, View customView) {
        super(context, R.style.DialogTheme);
        setMessage(message);
        setCustomView(customView);
    }

    void setMessage(Messenger.Message message) {
        this.message = message;
        // One flag controls both the back key and touches outside the dialog.
        setCancelable(message.cancellable);
        setCanceledOnTouchOutside(message.cancellable);
        // A null listener leaves whatever cancel listener the dialog already had.
        if (message.onCancelListener != null) {
            setOnCancelListener(message.onCancelListener);
        }
    }

    void setCustomView(View customView) {
        this.customView = customView;
    }

    /**
     * Each list row is a styled button. A click calls the option's listener with `which` set to 0
     * and then dismisses the dialog.
     */
    private View createListOptionView(final Messenger.Option option) {
        Button button = new Button(getContext());
        button.setBackgroundResource(R.drawable.list_selector);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTextColor(getContext().getResources().getColor(R.color.white));
        int paddingSide = DIPConvertor.dptopx(16);
        button.setPadding(paddingSide, 0, paddingSide, 0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setText(option.title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option.listener.onClick(SPAlertDialog.this, 0);
                dismiss();
            }
        });
        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);

        TextView titleView = (TextView) v.findViewById(R.id.titleView);
        View delimeterView = v.findViewById(R.id.delimeterView);
        View iconContainer = v.findViewById(R.id.iconContainer);
        ImageView iconView = (ImageView) v.findViewById(R.id.iconView);
        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView messageView = (TextView) v.findViewById(R.id.messageView);
        LinearLayout listOptionsContainer = (LinearLayout) v.findViewById(R.id.listOptionsContainer);
        LinearLayout buttonsContainer = (LinearLayout) v.findViewById(R.id.buttonsContainer);
        Button positiveButton = (Button) v.findViewById(R.id.positiveButton);
        Button negativeButton = (Button) v.findViewById(R.id.negativeButton);

        // A null or empty title hides both the title and the delimiter. The icon area then gets
        // 24dp top and 16dp bottom padding so it does not sit against the edge.
        if (TextUtils.isEmpty(message.title)) {
            titleView.setVisibility(View.GONE);
            delimeterView.setVisibility(View.GONE);
            iconContainer.setPadding(iconContainer.getPaddingLeft(), DIPConvertor.dptopx(24), iconContainer.getPaddingRight(), DIPConvertor.dptopx(16));
        } else {
            titleView.setText(message.title);
        }

        // Null and `NONE` both hide the icon. `CLOCK` also shows the spinner, which is how
        // `SPProgressDialog` gets its progress look.
        if ((message.icon == null) || (message.icon == Icon.NONE)) {
            iconContainer.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(message.icon.resourceId);
            if (message.icon == Icon.CLOCK) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }

        messageView.setText(message.message);

        // The custom view is inserted at the message view's index, so it takes that position in
        // the layout while the icon and text are hidden.
        if (customView != null) {
            iconContainer.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            v.addView(customView, v.indexOfChild(messageView));
        }

        // The list form takes priority over any button setup and hides the button row.
        if (message.listOptions != null) {
            iconContainer.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.GONE);
            listOptionsContainer.setVisibility(View.VISIBLE);

            for (Messenger.Option o: message.listOptions) {
                // A 1dp delimiter goes before every row except the first. For example, three
                // options give five children: row, line, row, line, row.
                if (listOptionsContainer.getChildCount() > 0) {
                    View delimeter = new View(getContext());
                    delimeter.setBackgroundColor(getContext().getResources().getColor(R.color.dialog_delimeter));
                    listOptionsContainer.addView(delimeter, ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(1));
                }
                listOptionsContainer.addView(createListOptionView(o), ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48));
            }
        } else if ((message.positiveOption == null) && (message.negativeOption == null)) {
            buttonsContainer.setVisibility(View.GONE);
            messageView.setPadding(messageView.getPaddingLeft(), messageView.getPaddingTop(), messageView.getPaddingRight(), DIPConvertor.dptopx(32));
            if (message.cancellable) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (message.onCancelListener != null) {
                            message.onCancelListener.onCancel(SPAlertDialog.this);
                        }
                        dismiss();
                    }
                });
            }
        } else if (message.positiveOption == null) {
            // The lone button takes the container's whole weight sum and loses its side margins,
            // so it fills the row. `requestLayout` applies the changed params.
            positiveButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
            lp.weight = buttonsContainer.getWeightSum();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            buttonsContainer.requestLayout();
            negativeButton.setText(message.negativeOption.title);
        } else if (message.negativeOption == null){
            negativeButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            lp.weight = buttonsContainer.getWeightSum();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            buttonsContainer.requestLayout();
            positiveButton.setText(message.positiveOption.title);
        } else {
            negativeButton.setText(message.negativeOption.title);
            positiveButton.setText(message.positiveOption.title);
        }

        // The listener is attached in every layout. On click it runs the option's listener, if
        // there is one, with `BUTTON_NEGATIVE`, then dismisses.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.negativeOption.listener != null) {
                    message.negativeOption.listener.onClick(SPAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });

        // Same as the negative button, but passes `BUTTON_POSITIVE`.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.positiveOption.listener != null) {
                    message.positiveOption.listener.onClick(SPAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });

        setContentView(v);
    }
}
