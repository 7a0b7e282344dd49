/*
 * Lets the user share a promo code: invite sends it to friends through a social network, and
 * publish posts a promo message that carries the code. A non-empty promo code must arrive with the
 * intent, or creation fails. Before opening the friend picker with the network and the code,
 * invite makes sure the chosen network is authorized and asks for authorization first when it is
 * not.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.social.AddFriendsActivity;
import com.tellazo.shoppoints.social.ShareUtils;
import com.tellazo.shoppoints.social.SocialServiceManager;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.shoppoints.ui.BaseActivity;

public class InviteFriendsActivity extends BaseActivity {

	public static final String INTENT_PARAM_PROMO_CODE = "promo_code";

	private String promoCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friends_activity);

		promoCode = getIntent().getStringExtra(INTENT_PARAM_PROMO_CODE);
		// Throwing here means promoCode is non-empty in every later method.
		if (TextUtils.isEmpty(promoCode)) {
			throw new RuntimeException();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLogger.logEvent(EventLogger.Event.PROFILE_PROMO);
	}

	public void invite(View v) {
		final SocialServiceType type;
		// Only the view with the facebookButton id picks FACEBOOK; any other view picks VKONTAKTE.
		if (v.getId() == R.id.facebookButton) {
			type = SocialServiceType.FACEBOOK;
		} else {
			type = SocialServiceType.VKONTAKTE;
		}
		if (type.getServiceManager().isAuthorized()) {
			Intent intent = new Intent(this, AddFriendsActivity.class);
			intent.putExtra(AddFriendsActivity.INTENT_PARAM_SOCIAL_NETWORK_TYPE, type);
			intent.putExtra(AddFriendsActivity.INTENT_PARAM_PROMO_CODE, promoCode);
			startActivity(intent);
		} else {
			// The friend picker opens only after authorization is granted; failure and
			// cancellation leave the user on this screen.
			type.getServiceManager().requestAuthorization(this, new SocialServiceManager.OnAuthorizationListener() {

				@Override
				public void onAuthorizationGranted(String accessToken) {
					Intent intent = new Intent(InviteFriendsActivity.this, AddFriendsActivity.class);
					intent.putExtra(AddFriendsActivity.INTENT_PARAM_SOCIAL_NETWORK_TYPE, type);
					intent.putExtra(AddFriendsActivity.INTENT_PARAM_PROMO_CODE, promoCode);
					startActivity(intent);
				}

				@Override
				public void onAuthorizationFailed() {
				}

				@Override
				public void onAuthorizationCancelled() {
				}
			});
		}
	}
	
	public void publish(View v) {
		ShareUtils.share(this, R.string.ACTION_SHEET_TITLE_POST_TO_WALL, false, true, 
				new ShareUtils.ShareDataProvider() {
			
			@Override
			public SocialServiceManager.SocialMessage getSocialMessage(SocialServiceType socialNetworkType) {
				final String message;
				switch (socialNetworkType) {
				case FACEBOOK:
					EventLogger.logEvent(EventLogger.Event.PUBLISH_FB);
					message = getString(R.string.PROMO_MESSAGE_TO_FB_WALL);
					break;
				case VKONTAKTE:
					EventLogger.logEvent(EventLogger.Event.PUBLISH_VK);
					message = getString(R.string.PROMO_MESSAGE_TO_VK_WALL);
					break;
				case EXTERNAL_APP:
					message = getString(R.string.PROMO_MESSAGE_TO_EXTERNAL);
					break;
				default:
					throw new RuntimeException("Unknown social network: " + socialNetworkType);
				}
				String promoCode = getIntent().getStringExtra(INTENT_PARAM_PROMO_CODE);
				StringBuilder b = new StringBuilder();
				b.append(message);
				// The code goes on a new line after the label and a space, e.g. the message, a
				// line break, then the label followed by the code.
				if (!TextUtils.isEmpty(promoCode)) {
					b.append('\n');
					b.append(getString(R.string.MY_PROMO));
					b.append(' ');
					b.append(promoCode);
				}
				return new SocialServiceManager.SocialMessage(b.toString(), "http://app-site.example");
			}

			
		});
	}

}
