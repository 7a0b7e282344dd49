/*
 * Dialog with three scrolling lists for day, month and year that edits a private GregorianCalendar
 * and hands it to the listener when Done is pressed. The years run over 100 values ending at the
 * current year. When the month or year changes, the day list is rebuilt to that month's length and
 * the selected day is clamped to fit, so the calendar always holds a valid date. The Cancel button
 * has no listener.
 */
package com.tellazo.shoppoints.alerts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.CenteredListView;
import com.tellazo.utils.DIPConvertor;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BirthdayPickerDialog extends SPAlertDialog {
    public static interface OnBirthdaySelectedListener {
        public void onBirthdaySelected(GregorianCalendar date);
    }

    private Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Returns the first newLenght items; newLenght must not exceed oldArray's length, which is 31
     * for the days, or arraycopy throws.
     */
    private static String[] copyOf(String[] oldArray, int newLenght) {
        String[] newArray = new String[newLenght];
        System.arraycopy(oldArray, 0, newArray, 0, newLenght);
        return newArray;
    }

    public BirthdayPickerDialog(Context context, GregorianCalendar initialDate, final OnBirthdaySelectedListener listener) {
        super(context);
        // Calendar months are zero-based, so month 6 in this default is July.
        if (initialDate == null) {
            initialDate = new GregorianCalendar(1980, 6, 15);
        }

        final String[] days = new String[31];
        for (int i = 0, d = 1; i < 31; i++, d++) {
            days[i] = Integer.toString(d);
        }
        final String[] months = getResources().getStringArray(R.array.months);
        // Built as a new calendar from year, month and day alone, so picker changes never touch
        // the caller's object and the time-of-day fields start at zero.
        final GregorianCalendar calendar = new GregorianCalendar(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
        // If the current year is Y, the year list runs from Y − 99 up to Y, and index i stands for
        // firstYear + i.
        final int firstYear = new GregorianCalendar().get(Calendar.YEAR) - 99;
        final String[] years = new String[100];
        for (int i = 0, y = firstYear; i < years.length; i++, y++) {
            years[i] = Integer.toString(y);
        }
        // All three indexes are zero-based positions in the lists: day 1 is index 0 and month
        // index matches Calendar.MONTH.
        int selectedYear = initialDate.get(Calendar.YEAR) - firstYear;
        int selectedMonth = initialDate.get(Calendar.MONTH);
        int selectedDay = initialDate.get(Calendar.DAY_OF_MONTH) - 1;
        ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.date_picker, null);
        final CenteredListView dayPicker = (CenteredListView) v.findViewById(R.id.dayPicker);
        
        dayPicker.setInfinite(true);
        // The first day list matches the starting month's real length, so a February in a non-leap
        // year shows 28 entries.
        dayPicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell, copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))));
        dayPicker.setCellHeight(DIPConvertor.dptopx(60));
        dayPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CenteredListView listView, int index) {
                calendar.set(Calendar.DAY_OF_MONTH, index + 1);
            }
        });
        dayPicker.setSelectedIndex(selectedDay);

        final CenteredListView monthPicker = (CenteredListView) v.findViewById(R.id.monthPicker);
        monthPicker.setInfinite(true);
        monthPicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell, months));
        monthPicker.setCellHeight(DIPConvertor.dptopx(60));
        monthPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CenteredListView listView, int index) {
                int previousSelectedIndex = dayPicker.getSelectedIndex();
                // Setting the day to 1 before changing the month stops a lenient roll-over; for
                // example, day 31 moved into a 30-day month would otherwise become the first of
                // the next month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, index);
                String[] newDays = copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                dayPicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell, newDays));
                // Clamps the previous day to the new month's length: index 30 (day 31) moved to a
                // 30-day month becomes index 29, which is day 30.
                if (previousSelectedIndex >= newDays.length)
                    previousSelectedIndex = newDays.length - 1;
                dayPicker.setSelectedIndex(previousSelectedIndex);
                // Written back explicitly because the calendar's day was reset to 1 above.
                calendar.set(Calendar.DAY_OF_MONTH, previousSelectedIndex + 1);
            }
        });
        monthPicker.setSelectedIndex(selectedMonth);

        final CenteredListView yearPicker = (CenteredListView) v.findViewById(R.id.yearPicker);
        yearPicker.setInfinite(false);
        yearPicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell, years));
        yearPicker.setCellHeight(DIPConvertor.dptopx(60));
        yearPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CenteredListView listView, int index) {
                // reset the day first so that Feb 29 does not roll over into March
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, index + firstYear);
                int previousSelectedIndex = dayPicker.getSelectedIndex();
                String[] newDays = copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                dayPicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell,
                        newDays));
                // Same clamp as for months; for example, day 29 of February moved to a non-leap
                // year becomes index 27, which is day 28.
                if (previousSelectedIndex >= newDays.length)
                    previousSelectedIndex = newDays.length - 1;
                dayPicker.setSelectedIndex(previousSelectedIndex);
                calendar.set(Calendar.DAY_OF_MONTH, previousSelectedIndex + 1);
            }
        });
        yearPicker.setSelectedIndex(selectedYear);

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.TOOLBAR_BIRTHDAY);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the dialog's own calendar object, not a copy.
                listener.onBirthdaySelected(calendar);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        setMessage(builder.create());
        setCustomView(v);
    }

}
