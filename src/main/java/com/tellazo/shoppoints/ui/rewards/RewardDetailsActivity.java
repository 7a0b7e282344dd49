/*
 * Shows the details screen for one reward: its name in the activity bar, its price, its icon, its
 * description, an optional HTML details block and a button for getting the reward. onCreate relies
 * on the base activity having already set the reward. It picks the reward's first option, binds
 * the views and routes button clicks to buyReward. refreshButtonState switches the button between
 * an enabled purchase style and a disabled style that shows how many points are missing. Links
 * tapped inside the details block open outside the app.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.InputStreamUtils;

public class RewardDetailsActivity extends BaseRewardActivity implements User.OnUserInfoChangeListener, AuthorizationManager.CurrentUserChangeListener {
	private ActivityBar activityBar;
	private ImageView logoView;
	private PriceView priceView;
	private TextView descriptionView;
	private Button getButton;
	private WebView detailsView;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The reward comes from super.onCreate, so this must follow it; a reward with an empty
		// options list makes get(0) throw.
		selectedOption = reward.getOptions().get(0);
		setContentView(R.layout.reward_details_activity);

		activityBar = (ActivityBar) findViewById(R.id.activityBar);
		logoView = (ImageView) findViewById(R.id.logoView);
		priceView = (PriceView) findViewById(R.id.priceView);
		descriptionView = (TextView) findViewById(R.id.descriptionView);
		getButton = (Button) findViewById(R.id.getButton);
		detailsView = (WebView) findViewById(R.id.detailsView);

		activityBar.setTitle(reward.getName());
		priceView.setReward(reward);

		// The icon is requested at 304dp square, converted to pixels. A load error is ignored, so
		// logoView keeps whatever the layout gave it.
		Image.load(reward.getIconUrl(), DIPConvertor.dptopx(304), DIPConvertor.dptopx(304), new ImagesCache.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String url, Bitmap image) {
				logoView.setImageBitmap(image);
			}

			@Override
			public void imageError(String url, int statusCode) {
			}
		});

		descriptionView.setText(reward.getDescription());
		getButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyReward();
			}
		});
		// A transparent page background lets the layout behind the web view show through.
		detailsView.setBackgroundColor(Color.TRANSPARENT);
		// A null or empty details string hides the whole block.
		if (TextUtils.isEmpty(reward.getDetails())) {
			detailsView.setVisibility(View.GONE);
		} else {
			try {
				String s = InputStreamUtils.toString(getAssets().open("offer_details.html"));
				s = s.replace("?OFFER_BODY_HERE?", reward.getDetails());
				detailsView.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "UTF-8", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Every URL is handed to an ACTION_VIEW intent, and returning true keeps the web view
			// from navigating itself. If no app can open the link, the exception is swallowed and
			// the tap does nothing.
			detailsView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logged on every resume, so coming back from another screen logs the view again.
		EventLogger.logEvent(EventLogger.Event.REWARD_DETAILS, reward.getId());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void refreshButtonState() {
		// The reward is affordable when points are at least the price. For example, 100 points
		// against a price of 80 enables the button.
		if ((currentUser != null) && (currentUser.getPoints() >= reward.getPrice())) {
			getButton.setEnabled(true);
			getButton.setBackgroundResource(R.drawable.teal_button);
			getButton.setTextColor(getResources().getColor(R.color.white));
			switch (reward.getType()) {
			case CHARITY:
				// Charity rewards use the help wording and all other types use the receive
				// wording. Both forms take the price and a plural form that CountableTitle picks
				// from three string resources.
				getButton.setText(String.format(getString(R.string.BUTTON_HELP_FOR_s), reward.getPrice(),
					CountableTitle.getTitle(reward.getPrice(), R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0)));
				break;
			default:
				getButton.setText(String.format(getString(R.string.BUTTON_RECEIVE_FOR_s), reward.getPrice(),
					CountableTitle.getTitle(reward.getPrice(), R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0)));
				break;
			}
		} else {
			// Without a user, the whole price is lacking. Otherwise the lack is price minus
			// points, so a price of 80 with 50 points gives 30.
			int lacking = ((currentUser == null) ? reward.getPrice() : (reward.getPrice() - currentUser.getPoints()));
			getButton.setEnabled(false);
			getButton.setBackgroundResource(R.drawable.white_button);
			getButton.setTextColor(getResources().getColor(R.color.text_dark));
			getButton.setText(String.format(getString(R.string.BUTTON_LACKING_s), lacking,
				CountableTitle.getTitle(lacking, R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0)));
		}
		// Horizontal padding is reapplied after setBackgroundResource, because a new background
		// drawable can bring its own padding. The top and bottom padding are kept.
		int padding = DIPConvertor.dptopx(12);
		getButton.setPadding(padding, getButton.getPaddingTop(), padding, getButton.getPaddingBottom());
		priceView.refresh();
	}
}
