/*
 * Shows a reward paid for with points as mobile credit. On creation it picks a default price
 * option, fills the option field with it, and loads a help text into a WebView from an HTML asset.
 * refreshButtonState then uses the current user's phone and points to decide two things: whether
 * the phone link or the number is shown, and whether the active or the inactive pay button
 * appears. It runs on every resume and after each option change. Tapping the option field opens a
 * picker dialog, tapping the phone link opens the profile screen, and the active pay button calls
 * buyReward.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.PaySumPickerDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.profile.ProfileActivity;
import com.tellazo.utils.InputStreamUtils;
import com.tellazo.utils.PhoneNumber;

public class MobileRewardActivity extends BaseRewardActivity implements User.OnUserInfoChangeListener, AuthorizationManager.CurrentUserChangeListener

{
	private Button setPhoneButton;
	private EditText selectOptionView;
	private Button enabledPayButton;
	private Button disenebledPayButton;

	private TextView phoneNumberView;
	private WebView aboutRewardView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A selectedOption that is already non-null when super.onCreate returns is kept as is, and
		// only otherwise is a default chosen here.
		if (selectedOption == null) {
			Reward.Option bestOption = null;
			// Picks the dearest option whose price is strictly below the user's points, falling
			// back to the first option. With prices 100, 500, 1000 and 600 points, 500 is chosen.
			// The first option is kept only when no option is below the user's points.
			for (Reward.Option o : reward.getOptions()) {
				if (bestOption == null || (o.getPrice() < currentUser.getPoints()
						&& (o.getPrice() > bestOption.getPrice() || bestOption.getPrice() >= currentUser.getPoints()))) {
					bestOption = o;
				}
			}
			if (bestOption == null) {
				bestOption = reward.getOptions().get(0);
			}
			selectedOption = bestOption;
		}

		setContentView(R.layout.mobile_reward_activity);

		setPhoneButton = (Button) findViewById(R.id.setPhoneButton);
		phoneNumberView = (TextView) findViewById(R.id.phoneNumberView);
		selectOptionView = (EditText) findViewById(R.id.sumField);
		selectOptionView.setText(selectedOption.getName());

		aboutRewardView = (WebView) findViewById(R.id.aboutRewardView);

		try {
			String html = InputStreamUtils.toString(getAssets().open("html_template.html"));
			// The question marks are escaped because replaceFirst takes a regex, and only the
			// first ?TEXT? placeholder is filled. The string resource is read as a replacement
			// pattern, so a $ or backslash in it is interpreted rather than copied.
			html = html.replaceFirst("\\?TEXT\\?", getString(R.string.ABOUT_MOBILE));
			aboutRewardView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} catch (Exception e) {
			// An asset that cannot be read stops the activity with an exception instead of leaving
			// the help view empty.
			throw new RuntimeException(e);
		}

		enabledPayButton = (Button) findViewById(R.id.enabledPayButton);
		disenebledPayButton = (Button) findViewById(R.id.disenabledPayButton);

		setPhoneButton.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v)
			{
				setPhone();
			}
		});

		selectOptionView.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v)
			{
				selectOption();
			}
		});

		enabledPayButton.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v)
			{
				buyReward();
			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on each resume, so coming back from the profile screen opened by setPhone re-checks
		// the phone confirmation and the points balance.
		refreshButtonState();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void refreshButtonState()
	{
		// Both pay buttons get the same label with the selected option's price, so only which of
		// them is visible changes.
		String text = String.format(getString(R.string.BUTTON_DEPOSIT_FOR_s), Integer.toString(selectedOption.getPrice()));
		//check phone
		if (currentUser != null && !TextUtils.isEmpty(currentUser.getPhone()) && currentUser.isPhoneConfirmed()) {
			setPhoneButton.setVisibility(View.GONE);
			phoneNumberView.setVisibility(View.VISIBLE);
			phoneNumberView.setText(PhoneNumber.toShopPointsForm(currentUser.getPhone()));
		} else {
			setPhoneButton.setVisibility(View.VISIBLE);
			phoneNumberView.setVisibility(View.GONE);
		}
		//check points and confirmed phone
		if (currentUser != null && currentUser.getPoints() >= selectedOption.getPrice() && phoneNumberView.getVisibility() == View.VISIBLE) {
			enabledPayButton.setVisibility(View.VISIBLE);
			enabledPayButton.setText(text);

			disenebledPayButton.setVisibility(View.GONE);
		} else {
			disenebledPayButton.setVisibility(View.VISIBLE);
			disenebledPayButton.setText(text);

			enabledPayButton.setVisibility(View.GONE);
		}

	}

	private void setPhone()
	{
		Intent i = new Intent(this, ProfileActivity.class);
		startActivity(i);
	}

	private void selectOption()
	{
		new PaySumPickerDialog(this, selectedOption, reward, new PaySumPickerDialog.OnOptionSelectedListener()

		{
			@Override
			public void onOptionSelected(Reward.Option option)
			{
				// The picked option replaces the selection, and the buttons are re-evaluated
				// against its price.
				selectedOption = option;
				selectOptionView.setText(selectedOption.getName());
				refreshButtonState();
			}
		}).show();
	}
}
