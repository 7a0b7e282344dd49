/*
 * Routes alert messages to a themed dialog on whichever activity is current. A single enum
 * instance registers itself for activity changes when it is first initialized. Each `postMessage`
 * variant either shows the message at once through `SPAlertDialog` on the main thread or adds it
 * to a queue that `onActivityDidAppear` empties later. `MessageBuilder` collects the title, text,
 * icon and either a button pair or a list of options into a `Message`. Calling `Message.show`
 * sends the message back through the same instance, so it follows the same show-or-queue rule.
 */
package com.tellazo.shoppoints.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.loading.LoadingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows alerts of ShopPoints on the current activity.
 * Postpones alerts while there is no current activity or the current one is a <code>LoadingActivity</code>.
 */
public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
    /**
     * Being the only enum constant, this value is created on first use of the class, and that is
     * when the constructor registers the activity listener.
     */
    INSTANCE;

    /**
     * Messages waiting for an activity that is neither absent nor a LoadingActivity; drained in
     * arrival order by onActivityDidAppear. Any thread may post, so the queue is a concurrent one.
     */
    private Queue<Message> delayedMessages = new ConcurrentLinkedQueue<Message>();

// constructors
    Messenger() {
        // Registration happens once, at enum initialization, so only activity appearances after
        // the first use of `Messenger` drain the queue.
        BaseActivity.addOnCurrentActivityChangedListener(this);
    }

// getters / setters
    public static Messenger getInstance() {
        return INSTANCE;
    }

// public methods
    public void postMessage(String title, String message) {
        // The default message has no buttons, no icon and no cancel listener and can be cancelled,
        // so `SPAlertDialog` hides its button row and dismisses when the content is tapped.
        postMessage(new Message(title, message, null, null, Icon.NONE, true, null));
    }

    public void postMessage(Message message) {
        // The activity is read at post time; a `LoadingActivity` counts the same as no activity,
        // so the message waits for the next suitable one.
        Context currentActivity = BaseActivity.getCurrentActivity();
        if ((currentActivity == null) || (currentActivity instanceof LoadingActivity)) {
            delayedMessages.offer(message);
        } else {
            // The context passed on is the activity itself, so the dialog attaches to that
            // activity's window.
            presentMessageAsAlert(currentActivity, message);
        }
    }

    /**
     * Posts a message, or queues it until the next suitable activity appears when <code>useDelayed</code> is true.
     */
    public void postMessage(String title, String message, boolean useDelayed) {
        postMessage(new Message(title, message, null, null, Icon.NONE, true, null), useDelayed);
    }

    /**
     * With `useDelayed` true the current activity is not checked. The message waits even when a
     * suitable activity is showing, until the next `onActivityDidAppear` for a non-loading
     * activity.
     */
    public void postMessage(Message message, boolean useDelayed) {
        if (useDelayed) {
            delayedMessages.offer(message);
        } else {
            postMessage(message);
        }
    }

// private methods
    private void presentMessageAsAlert(final Context context, final Message message) {
        // Dialogs are built and shown on the main thread. A call from another thread re-posts
        // itself to the main looper, where the same method runs again and takes the else branch.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    presentMessageAsAlert(context, message);
                }
            });
        } else {
            SPAlertDialog alertDialog = new SPAlertDialog(context, message);
            alertDialog.show();
        }
    }

// callbacks
    @Override
    public void onActivityDidAppear(Activity activity) {
        // When a `LoadingActivity` appears, the queue is left untouched, so its messages carry
        // over to the next activity.
        if (!(activity instanceof LoadingActivity)) {
            // Each queued message becomes its own dialog on this activity, in queue order; each is
            // taken off the queue as it is shown, so one posted meanwhile is shown too, not lost.
            Message m;
            while ((m = delayedMessages.poll()) != null) {
                presentMessageAsAlert(activity, m);
            }
        }
    }

    /**
     * Disappearance is ignored: queued messages stay queued and dialogs already shown are left as
     * they are.
     */
    @Override
    public void onActivityDidDisappear() {

    }

    /**
     * Starts with every field null except `cancellable`, which is true. Each setter replaces the
     * earlier value, and each `addListOption` call appends one more option.
     */
    public static class MessageBuilder {
        private Context context;
        private CharSequence title;
        private CharSequence message;
        private Option positiveOption;
        private Option negativeOption;
        private List<Option> listOptions;
        private boolean cancellable;
        private Icon icon;
        private DialogInterface.OnCancelListener listener;

        public MessageBuilder() {
            // The application context is used only to resolve string resource ids, so a builder
            // can be made without an activity.
            this.context = SPApplication.getInstance();
            this.cancellable = true;
        }

        public MessageBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MessageBuilder setTitle(int id) {
            this.title = context.getString(id);
            return this;
        }

        public MessageBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public MessageBuilder setMessage(int id) {
            this.message = context.getString(id);
            return this;
        }

        public MessageBuilder setPositiveButton(int id, DialogInterface.OnClickListener listener) {
            this.positiveOption = new Option(context.getString(id), listener);
            return this;
        }

        public MessageBuilder setPositiveButton(CharSequence title, DialogInterface.OnClickListener listener) {
            this.positiveOption = new Option(title, listener);
            return this;
        }

        public MessageBuilder setNegativeButton(int id, DialogInterface.OnClickListener listener) {
            this.negativeOption = new Option(context.getString(id), listener);
            return this;
        }

        public MessageBuilder setNegativeButton(CharSequence title, DialogInterface.OnClickListener listener) {
            this.negativeOption = new Option(title, listener);
            return this;
        }

        /**
         * The list is created on the first add. From then on `create` produces the list form.
         */
        public MessageBuilder addListOption(CharSequence title, DialogInterface.OnClickListener listener) {
            if (listOptions == null) {
                listOptions = new ArrayList<Option>();
            }
            this.listOptions.add(new Option(title, listener));
            return this;
        }

        public MessageBuilder addListOption(int id, DialogInterface.OnClickListener listener) {
            if (listOptions == null) {
                listOptions = new ArrayList<Option>();
            }
            this.listOptions.add(new Option(context.getString(id), listener));
            return this;
        }

        public MessageBuilder setCancelable(boolean value) {
            this.cancellable = value;
            return this;
        }

        public MessageBuilder setIcon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public MessageBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * If any list option was added, the positive and negative buttons set on this builder are
         * dropped from the message.
         */
        public Message create() {
            if (listOptions != null) {
                return new Message(title, message, listOptions, icon, cancellable, listener);
            } else {
                return new Message(title, message, positiveOption, negativeOption, icon, cancellable, listener);
            }
        }
    }

    /**
     * Pairs a label with the listener to run on click. The private constructor means only
     * `Messenger`'s nested code creates options.
     */
    public static class Option {
        public final CharSequence title;
        public final DialogInterface.OnClickListener listener;

        private Option(CharSequence title, DialogInterface.OnClickListener listener) {
            this.title = title;
            this.listener = listener;
        }
    }

    /**
     * Fields are package-private so `SPAlertDialog` can read them. A message is either the list
     * form, with both buttons null, or the button form, with `listOptions` null.
     */
    public static class Message {
        final CharSequence title;
        final CharSequence message;
        final Icon icon;
        final Option positiveOption;
        final Option negativeOption;
        final List<Option> listOptions;
        final boolean cancellable;
        final DialogInterface.OnCancelListener onCancelListener;

        private Message(CharSequence title, CharSequence message, Option positiveOption, Option negativeOption, Icon icon, boolean cancellable, DialogInterface.OnCancelListener onCancelListener) {
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.positiveOption = positiveOption;
            this.negativeOption = negativeOption;
            this.listOptions = null;
            this.cancellable = cancellable;
            this.onCancelListener = onCancelListener;
        }

        private Message(CharSequence title, CharSequence message, List<Option> listOptions, Icon icon, boolean cancellable, DialogInterface.OnCancelListener onCancelListener) {
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.positiveOption = null;
            this.negativeOption = null;
            this.listOptions = listOptions;
            this.cancellable = cancellable;
            this.onCancelListener = onCancelListener;
        }

        /**
         * Goes through `postMessage(Message)`, so the message is queued if no suitable activity is
         * current.
         */
        public void show() {
            Messenger.getInstance().postMessage(this);
        }
    }
}
