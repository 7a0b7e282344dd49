/*
 * Maps each alert icon kind to a drawable resource id; NONE uses 0, which is not a valid Android
 * resource id, and the two EXCLAMATION kinds share one drawable.
 */
package com.tellazo.shoppoints.alerts;

import com.tellazo.shoppoints.R;

public enum Icon {
    NONE(0),
    EXCLAMATION(R.drawable.alert_icon_2),
    EXCLAMATION_VERTICAL(R.drawable.alert_icon_2),
    CLOCK(R.drawable.alert_icon_6),
    REMOTE(R.drawable.alert_icon_3),
    THUMBUP(R.drawable.alert_icon_4),
    WIFI(R.drawable.alert_icon_5),
    SAD(R.drawable.alert_icon_1),
    ;
    final int resourceId;
    
    private Icon(int resourceId) {
        this.resourceId = resourceId;
    }
}
