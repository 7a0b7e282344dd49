/*
 * Renders one notification as a list row and keeps its icon in sync with the notification's logo
 * loading. The list inflates the row from a layout, onFinishInflate caches the child views, and
 * setNotification fills title, description, formatted date, placeholder or bitmap icon and read
 * tint, then registers the cell as the notification's logo and state listener. Listeners move off
 * the previous notification when the cell is rebound, are cleared on detach from the window and
 * are restored on re-attach. Dates are shown relative to today by dateToString, with a shared
 * static formatter for other days.
 */
package com.tellazo.shoppoints.ui.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.model.Notification;
import com.tellazo.shoppoints.model.OnLogoListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationCell extends LinearLayout implements OnLogoListener, Notification.OnNotificationStateChangedListener {

    /**
     * Formats dates that are not today, tomorrow or yesterday as day, month name and 24-hour time;
     * the static block swaps in the month names from the list below.
     */
    private static final SimpleDateFormat fullDateFormatter;
    static {
        Locale ruLocale = new Locale("ru_RU");
        // The formatter is static and shared; SimpleDateFormat is not thread-safe, so it must only
        // be used from the UI thread. "HH" gives hours 0-23.
        fullDateFormatter = new SimpleDateFormat("d MMMM HH:mm", ruLocale);
        fullDateFormatter.setTimeZone(TimeZone.getDefault());
        DateFormatSymbols symbols = new DateFormatSymbols(ruLocale);
        String months[] = { "января", "февраля", "марта", "апреля", "мая", "июня", "июля",
                "августа", "сентября", "октября", "ноября", "декабря" };
        symbols.setMonths(months);
        fullDateFormatter.setDateFormatSymbols(symbols);
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView dateView;
    private Notification notification;

    public NotificationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups need the inflated children, so setNotification works only on a cell
        // inflated from a layout containing these ids, as the adapter does.
        iconView = (ImageView) findViewById(R.id.iconView);
        titleView = (TextView) findViewById(R.id.titleView);
        descriptionView = (TextView) findViewById(R.id.descriptionView);
        dateView = (TextView) findViewById(R.id.dateView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A recycled cell can be re-attached while still bound; restoring the listeners here lets
        // it receive logo updates again after onDetachedFromWindow cleared them.
        if (notification != null) {
            notification.setOnLogoListener(this);
            notification.setStateListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (notification != null) {
            notification.setOnLogoListener(null);
            notification.setStateListener(null);
        }
    }

    public Notification getNotification() {
        return notification;
    }

    private String dateToString(long date) {
        // The instant is set first and the zone switched afterwards, so the calendar fields are
        // recomputed in the device's default zone for that same moment.
        GregorianCalendar createdCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        createdCalendar.setTimeInMillis(date);
        createdCalendar.setTimeZone(TimeZone.getDefault());

        // Holds the current time, also read in the default zone, so both calendars split days at
        // the same local midnight.
        GregorianCalendar currentCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        currentCalendar.setTimeZone(TimeZone.getDefault());

        // Days are compared only within one calendar year: with now on 5 March and creation on 4
        // March at 09:07, deltaDays is 1 and the yesterday string gets 9 and 7; creation on 31
        // December seen on 1 January falls through to the full date format.
        if (currentCalendar.get(Calendar.YEAR) == createdCalendar.get(Calendar.YEAR)) {
            int deltaDays = currentCalendar.get(Calendar.DAY_OF_YEAR) - createdCalendar.get(Calendar.DAY_OF_YEAR);
            switch (deltaDays) {
                case 0: {
                    String format = SPApplication.getInstance().getString(R.string.TODAY_2d_2d);
                    return String.format(Locale.US, format, createdCalendar.get(Calendar.HOUR_OF_DAY), createdCalendar.get(Calendar.MINUTE));
                }
                case -1: {
                    String format = SPApplication.getInstance().getString(R.string.TOMORROW_2d_2d);
                    return String.format(Locale.US, format, createdCalendar.get(Calendar.HOUR_OF_DAY), createdCalendar.get(Calendar.MINUTE));
                }
                case 1: {
                    String format = SPApplication.getInstance().getString(R.string.YESTERDAY_2d_2d);
                    return String.format(Locale.US, format, createdCalendar.get(Calendar.HOUR_OF_DAY), createdCalendar.get(Calendar.MINUTE));
                }
                default: {
                    return fullDateFormatter.format(new Date(date));
                }
            }
        }
        else
            return fullDateFormatter.format(new Date(date));
    }

    public void setNotification(Notification notification) {
        // Detaching from the previous notification keeps a recycled cell from receiving that
        // item's logo after it starts showing another one.
        if (this.notification != null) {
            this.notification.setOnLogoListener(null);
            this.notification.setStateListener(null);
        }

        this.notification = notification;

        if (this.notification != null) {
            titleView.setText(notification.getName());
            descriptionView.setText(notification.getDescription());
            dateView.setText(dateToString(notification.getCreated()));
            // The placeholder goes in first so a recycled cell does not keep the previous item's
            // image; it is replaced below if a bitmap is already present, or later through
            // onLogoAvailable.
            iconView.setImageResource(R.drawable.placeholder_90);

            notification.setOnLogoListener(this);
            notification.setStateListener(this);

            Bitmap icon = notification.getIconBitmap();
            if (icon != null)
                iconView.setImageBitmap(icon);

            if (this.notification.isRead())
                setBackgroundColor(Color.TRANSPARENT);
            else
                setBackgroundColor(0x66C9E0C2);
        }
    }

    @Override
    public void onLogoLoadingStarted() {
    }

    @Override
    public void onLogoAvailable(Bitmap logo) {
        // The cell registers itself only on the notification it currently shows and unregisters on
        // rebinding or detach, so the bitmap set here is expected to belong to that item.
        iconView.setImageBitmap(logo);
    }

    @Override
    public void onLogoUnavailable() {
    }

    @Override
    public void onNotificaitonReadChanged() {
    }
}
