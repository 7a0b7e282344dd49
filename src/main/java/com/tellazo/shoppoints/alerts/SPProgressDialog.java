/*
 * Shows a spinner dialog that cannot be cancelled, right away on the given context, bypassing
 * `Messenger`'s queue. It returns the dialog so the caller can dismiss it when the work is done.
 */
package com.tellazo.shoppoints.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public abstract class SPProgressDialog {

    /**
     * The resource id is resolved through the passed context.
     */
    public static Dialog show(Context context, int messageId) {
        return SPProgressDialog.show(context, context.getString(messageId));
    }

    public static Dialog show(Context context, CharSequence message) {
        Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
        messageBuilder.setIcon(Icon.CLOCK);
        messageBuilder.setCancelable(false);
        messageBuilder.setMessage(message);
        AlertDialog alertDialog = new SPAlertDialog(context, messageBuilder.create());
        alertDialog.show();
        return alertDialog;
    }
}
