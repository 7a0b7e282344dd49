/*
 * Static helpers that build a cancelable Messenger message with a title, a text and an icon, and
 * show it at once. The int overloads look up their strings through SPApplication.getInstance(), so
 * they can only be used after the application's onCreate has run. The text-only forms pass a null
 * title. Every overload ends in the first show method.
 */
package com.tellazo.shoppoints.alerts;

import com.tellazo.shoppoints.SPApplication;

public class MessageBox {
    public static final void show(String title, String text, Icon icon) {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setIcon(icon);
        builder.create().show();
    }

    public static final void show(int titleId, String text, Icon icon) {
        String title = SPApplication.getInstance().getString(titleId);
        show(title, text, icon);
    }

    public static final void show(String title, int textId, Icon icon) {
        String text = SPApplication.getInstance().getString(textId);
        show(title, text, icon);
    }

    public static final void show(int titleId, int textId, Icon icon) {
        String title = SPApplication.getInstance().getString(titleId);
        String text = SPApplication.getInstance().getString(textId);
        show(title, text, icon);
    }

    public static final void show(String text, Icon icon) {
        show(null, text, icon);
    }

    public static final void show(int textId, Icon icon) {
        String text = SPApplication.getInstance().getString(textId);
        show(null, text, icon);
    }
}
