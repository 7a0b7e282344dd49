/*
 * Lets the user choose one of a reward's options by scrolling a centered list, and hands the
 * choice to a listener when "done" is pressed. The constructor builds the option names and finds
 * the index of the preselected option. It then sets up the picker view and records the centered
 * option in a field whenever the picker selection changes. Last, it gives the dialog a done/cancel
 * message and passes the picker as the custom view, which replaces the icon and message text.
 */
package com.tellazo.shoppoints.alerts;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.utils.CenteredListView;
import com.tellazo.utils.DIPConvertor;

public class PaySumPickerDialog extends SPAlertDialog {
    /**
     * Starts as the passed selection and is replaced on every picker selection. Its value is
     * reported only when "done" is clicked.
     */
    private Reward.Option selected;

    public PaySumPickerDialog(Context context, Reward.Option selected, final Reward reward, final OnOptionSelectedListener listener) {
        super(context);
        String[] values = new String[reward.getOptions().size()];
        // Stays 0 if no name matches, so the first option is centered. If names repeat, the last
        // match wins.
        int currentIndex = 0;
        int i = 0;
        for (Reward.Option option: reward.getOptions()) {
            if (option.getName().equals(selected.getName())) {
                currentIndex = i;
            }
            values[i++] = option.getName();
        }

        this.selected = selected;
        ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.sum_picker, null);
        CenteredListView sumPicker = (CenteredListView) v.findViewById(R.id.sumPicker);
        sumPicker.setInfinite(false);
        sumPicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell, values));
        sumPicker.setCellHeight(DIPConvertor.dptopx(60));
        sumPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CenteredListView adapterView, int index) {
                // The index maps straight back into the options list because `values` was filled
                // in the same iteration order.
                PaySumPickerDialog.this.selected = reward.getOptions().get(index);
            }
        });
        sumPicker.setSelectedIndex(currentIndex);

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.MOBILE_CHOOSE_SUM);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onOptionSelected(PaySumPickerDialog.this.selected);
            }
        });
        // A null listener means Cancel only dismisses; `SPAlertDialog` checks for null before
        // calling.
        builder.setNegativeButton(R.string.cancel, null);
        // Both setters must run before the dialog is shown, because `onCreate` reads the message
        // and custom view.
        setMessage(builder.create());
        setCustomView(v);
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(Reward.Option option);
    }
}
