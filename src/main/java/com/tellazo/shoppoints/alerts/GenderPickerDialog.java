/*
 * Builds a gender choice from an inflated layout of two buttons plus a message built with
 * Messenger, which carries the title and a Cancel button. Each button's click reports its gender
 * to the listener and then dismisses the dialog. The built message and the custom view are both
 * passed to the SPAlertDialog base.
 */
package com.tellazo.shoppoints.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.User;

/**
 * Offers the two genders as buttons; tapping one reports it and closes the dialog, cancel closes
 * it without a choice. The initial gender, if any, is shown selected.
 */
public class GenderPickerDialog extends SPAlertDialog {
    public static interface OnGenderSelectedListener {
        public void onGenderSelected(User.Sex gender);
    }

    public GenderPickerDialog(Context context, User.Sex initial, final OnGenderSelectedListener listener) {
        super(context);
        ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.gender_picker, null);
        View maleButton = v.findViewById(R.id.maleButton);
        View femaleButton = v.findViewById(R.id.femaleButton);
        // With a null initial gender neither button is selected.
        maleButton.setSelected(initial == User.Sex.MALE);
        femaleButton.setSelected(initial == User.Sex.FEMALE);
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before dismiss and must not be null.
                listener.onGenderSelected(User.Sex.MALE);
                dismiss();
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGenderSelected(User.Sex.FEMALE);
                dismiss();
            }
        });

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.TOOLBAR_GENDER);
        // With a null click listener, Cancel only closes the dialog and reports nothing.
        builder.setNegativeButton(R.string.cancel, null);
        setMessage(builder.create());
        setCustomView(v);
    }
}
