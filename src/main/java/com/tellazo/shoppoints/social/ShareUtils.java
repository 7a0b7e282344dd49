/*
 * Builds and shows a single-choice share dialog listing Facebook and VKontakte, plus email and
 * another app when the flags allow, and then carries out the chosen option. The two social rows
 * post to the user's own feed through that service's manager, asking for authorization first when
 * needed. The other rows hand the message to an Android send chooser. The caller's provider
 * supplies the message for the chosen service type, and PostListener turns the asynchronous post
 * result into a message box after closing the progress dialog.
 */
package com.tellazo.shoppoints.social;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPAlertDialog;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.DIPConvertor;

public class ShareUtils
{
    /**
     * Called only after the user picks a row, with the matching service type, so the message can
     * differ per target.
     */
    public interface ShareDataProvider {
        SocialServiceManager.SocialMessage getSocialMessage(SocialServiceType socialServiceType);
    }

	private ShareUtils() { }
	
	public static void share(final BaseActivity context, int titleResId, boolean allowEmail, boolean allowExternal,
                             final ShareDataProvider provider) {
		
		Messenger.MessageBuilder mb = new Messenger.MessageBuilder();		
		mb.setTitle(titleResId);
		mb.setOnCancelListener(new Dialog.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            EventLogger.logEvent(EventLogger.Event.SHARE_PRODUCT_CANCEL);
        }
        });
		
		ListView lv = new ListView(context);
		lv.setBackgroundColor(Color.WHITE);
		
		// Row count follows the flags: with allowEmail false and allowExternal true there are
		// three rows, and OTHER lands at index 2 instead of 3.
		int count = 2; // fb + vk
		if(allowEmail) count++;
		if(allowExternal) count++;
		
		String[] items = new String[count];
		items[0] = context.getString(R.string.FACEBOOK);
		items[1] = context.getString(R.string.VKONTAKTE);
		if(allowEmail) items[2] = context.getString(R.string.EMAIL);
		if(allowExternal) {
			int pos = 2;
			if(allowEmail) pos++;
			items[pos] = context.getString(R.string.OTHER);
		}
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items);
		lv.setAdapter(adapter);
		
		FrameLayout frame = new FrameLayout(context);
		int vPadding = DIPConvertor.dptopx(1);
		int hPadding = DIPConvertor.dptopx(2);
		frame.setPadding(hPadding, vPadding, hPadding, vPadding);
		frame.addView(lv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final Dialog dialog = new SPAlertDialog(context, mb.create(), frame);
		dialog.show();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows 0 and 1 are always the two social networks. A click on index 2 with email
			// disallowed falls through to the external-app branch, which matches how items was
			// filled.
			if(position == 0 || position == 1) {
                final SocialServiceType type;
                if (position == 0) {
                    type = SocialServiceType.FACEBOOK;
                } else {
                    type = SocialServiceType.VKONTAKTE;
                }
				// An authorized session posts at once. Otherwise the same post runs from the grant
				// callback, and a cancelled authorization does nothing.
				if(type.getServiceManager().isAuthorized()) {
					Dialog progressDialog =
							SPProgressDialog.show(context, R.string.please_wait);
					// The user may back out of the wait, which is why PostListener checks
					// isShowing before dismissing.
					progressDialog.setCancelable(true);
					type.getServiceManager().postToSelf(context,
							provider.getSocialMessage(type), new PostListener(progressDialog));
				} else {
					type.getServiceManager().requestAuthorization(context, new SocialServiceManager.OnAuthorizationListener() {
					@Override
					public void onAuthorizationGranted(String authorizationToken) {

						Dialog progressDialog =
								SPProgressDialog.show(context, R.string.please_wait);
						progressDialog.setCancelable(true);

						type.getServiceManager().postToSelf(context,
								provider.getSocialMessage(type), new PostListener(progressDialog));
					}
					@Override
					public void onAuthorizationFailed() {
						MessageBox.show(R.string.POST_SELF_ERROR, Icon.EXCLAMATION);
					}
					@Override
					public void onAuthorizationCancelled() {
					}});
				}
			} else if(position == 2 && allowEmail) {
				SocialServiceType type = SocialServiceType.EMAIL;
				Intent intent = new Intent(Intent.ACTION_SEND);
				// This MIME type narrows the chooser to apps that handle email.
				intent.setType("message/rfc822");

				intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.PROMO_MESSAGE_TO_EMAIL_SUBJECT));
				intent.putExtra(Intent.EXTRA_TEXT, provider.getSocialMessage(type).getMessage());
				
				// Without a matching app, startActivity throws ActivityNotFoundException, which is
				// caught and shown as an error box.
				try {
					context.startActivity(Intent.createChooser(intent, context.getString(R.string.publish)));
				} catch (ActivityNotFoundException ex) {
					MessageBox.show(R.string.error, R.string.CANNOT_SEND_EMAIL, Icon.EXCLAMATION);
				}
			} else {
				SocialServiceType type = SocialServiceType.EXTERNAL_APP;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.PROMO_MESSAGE_TO_OTHER_SUBJECT));
				intent.putExtra(Intent.EXTRA_TEXT, provider.getSocialMessage(type).getMessage());
				
				try {
					context.startActivity(Intent.createChooser(intent, context.getString(R.string.publish)));
				} catch (ActivityNotFoundException ex) {
					MessageBox.show(R.string.error, R.string.NO_OTHER_PROGRAMS, Icon.EXCLAMATION);
				}
			}
			// The choice dialog closes as soon as the action has started. A social post keeps
			// running in the background and reports through its own progress dialog.
			dialog.dismiss();
		}});
	}

    /**
     * Shared outcome handler for both social posts: each callback first closes the progress dialog
     * if it is still up. Failure and completion then show their own message boxes, while
     * cancellation shows nothing.
     */
    private static class PostListener implements SocialServiceManager.OnPostRequestListener {
        private Dialog progressDialog;

        public PostListener(Dialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void onPostRequestFailed() {
            if(progressDialog.isShowing()) progressDialog.dismiss();
            MessageBox.show(R.string.POST_SELF_ERROR, Icon.EXCLAMATION);
        }

        @Override
        public void onPostRequestComplete() {
            if(progressDialog.isShowing()) progressDialog.dismiss();
            MessageBox.show(R.string.MESSAGE_POSTED_TO_WALL, Icon.THUMBUP);
        }

        @Override
        public void onPostRequestCancelled() {
            if(progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
}
