/*
 * Screen for entering a friend's promo code. When input completes, either Skip or Send is shown
 * depending on whether a code was typed. Sending submits the code for the current user. On
 * success, a points badge animates from the centre of the input field, and on failure a warning
 * icon and an error message appear. switchToProfile leaves for the profile screen.
 */
package com.tellazo.shoppoints.ui.profile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.ui.AddPointsActivity;
import com.tellazo.utils.DIPConvertor;

public class PromoCodeActivity extends AddPointsActivity {

    private InputView promoCodeField;
    private ImageView exclamationImg;
    private Button skipButton;
    private Button sendButton;

    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_code_activity);

        // Read once in onCreate. promoSend uses this reference without checking it for null.
        currentUser = AuthorizationManager.getInstance().getCurrentUser();

        promoCodeField = (InputView) findViewById(R.id.promoCodeField);
        exclamationImg = (ImageView) findViewById(R.id.exclamationMarkImg);
        skipButton = (Button) findViewById(R.id.skipButton);
        sendButton = (Button) findViewById(R.id.sendButton);

        promoCodeField.setOnInputListener(new InputView.OnInputListener() {

            @Override
            public void onInputStarted() {
            }

            @Override
            public void onInputComplete() {
                hideKeyboard();

                // An empty code shows only Skip, and a non-empty code shows only Send, so at most
                // one of the two buttons is visible after input ends.
                if (TextUtils.isEmpty(promoCodeField.getValue())) {
                    skipButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public void promoSend(View v) {
        final Dialog pd = SPProgressDialog.show(this, R.string.please_wait);
        currentUser.usePromoCode(new User.OnPromoCodeListener() {

            @Override
            public void onPromoCodeUsed(int recievedBonus) {

                // Hides the warning icon a previous failed attempt may have shown.
                exclamationImg.setVisibility(View.GONE);

                pd.cancel();

                final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
                final ImageView pointsView = createPointsView(recievedBonus);
                final RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                rootView.addView(pointsView, lp);

                // Posting to the main thread delays the measuring until after the badge has been
                // added and laid out, so the field's on-screen position can be read.
                mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Rect from = new Rect();
                        Rect promoCodeFieldRect = new Rect();
                        promoCodeField.getGlobalVisibleRect(promoCodeFieldRect);
                        // The animation starts from a 16dp square centred on the field. Each side
                        // sits 8dp from the centre, converted to pixels.
                        from.left = promoCodeFieldRect.centerX() - DIPConvertor.dptopx(8);
                        from.right = promoCodeFieldRect.centerX() + DIPConvertor.dptopx(8);
                        from.top = promoCodeFieldRect.centerY() - DIPConvertor.dptopx(8);
                        from.bottom = promoCodeFieldRect.centerY() + DIPConvertor.dptopx(8);

                        // The starting total is the balance before the bonus. For example, 150
                        // points with a 50 bonus animates from 100 and adds 50.
                        showAddPointsAnimation(pointsView, from, currentUser.getPoints() - recievedBonus, recievedBonus,
                            AddPointsReason.FOR_PROMO, null);
                        rootView.removeView(pointsView);
                    }
                });

            }

            @Override
            public void onPromoCodeFailed(Consts.Error error, String errorDescription) {
                pd.cancel();

                exclamationImg.setVisibility(View.VISIBLE);

                switch (error) {

                case FRIENDS_PROMO_CODE_ALREADY_SET:
                    MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_ALREADY_SET, Icon.EXCLAMATION);
                    break;

                case FRIENDS_PROMO_CODE_NOT_FOUND:
                    MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_NOT_FOUND, Icon.EXCLAMATION);
                    break;

                case TIME_TO_ENTER_PROMO_CODE_EXPIRED:
                    MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_EXPIRED, Icon.EXCLAMATION);
                    break;

                // Codes that are not covered above go to the shared error handler instead of a
                // promo-specific message.
                default:
                    DefaultErrorHandler.handleError(error);
                }

            }

        }, promoCodeField.getValue());
    }

    public void switchToProfile(View v) {
        // CLEAR_TOP reuses an existing profile screen in the back stack, and finish() removes this
        // screen.
        final Intent i = new Intent(this, ProfileActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
