/*
 * Maps an API error to a user-facing alert box.
 */
package com.tellazo.shoppoints.model.server;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;

public final class DefaultErrorHandler {

    private DefaultErrorHandler() {
        // Throws so the class cannot be instantiated, even reflectively.
        throw new UnsupportedOperationException();
    }

    /**
     * Only SERVER_ON_MAINTAINCE gets its own message; null and every other error show the generic
     * unknown-error alert.
     */
    public static final void handleError(Consts.Error error) {
        if (error == null) {
            MessageBox.show(R.string.ALERT_TITLE_API_ERROR_UNKNOWN, Icon.EXCLAMATION);
        }
        else {
            switch (error) {
                case SERVER_ON_MAINTAINCE:
                    MessageBox.show(R.string.ALERT_TITLE_API_ERROR_MAINTAINCE, Icon.EXCLAMATION);
                    break;

                default:
                    MessageBox.show(R.string.ALERT_TITLE_API_ERROR_UNKNOWN, Icon.EXCLAMATION);
                    break;
            }
        }
    }
}
