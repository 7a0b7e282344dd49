/*
 * Shows the user's welcome bonus inside an AnimatedPointView and, when the point is tapped, spends
 * the bonus, flies the point into the balance view and then replaces itself with TabBarActivity.
 * onCreate wires three callbacks. A one-shot layout listener measures the gift area and the
 * balance icon to set the flight's start and end and starts the guiding-hand hint. A click
 * listener stores the "first_point_shown" flag, locks the balance, uses and zeroes the bonus and
 * fades the content. A completion listener unlocks the balance and navigates away. onResume and
 * onPause start and stop the drawing surface's painting.
 */
package com.tellazo.shoppoints.ui.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.SoundEngine;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.AnimatedPointView;
import com.tellazo.shoppoints.ui.BalanceView;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.TabBarActivity;

/**
 * First point activity shows the welcome bonus to the user and invites
 * him to collect it by tapping the 'first point' picture.
 * 
 * If the user has not collected the welcome bonus yet, then after closing the tutorial,
 * he would see this activity instead of the Tab bar activity. The activity finishes
 * itself after the bonus is collected.
 */
public class FirstPointActivity extends BaseActivity {

    /**
     * Locked with the user's points when the point is tapped, then highlighted and unlocked once
     * the flying animation completes.
     */
    private BalanceView  balanceView;
    private ViewGroup    contentContainer;
    private ViewGroup    giftContainer;
    private AnimatedPointView drawingSurface;
    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_point_activity);
        
        balanceView      = (BalanceView) findViewById(R.id.balanceView);
        contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
        giftContainer    = (ViewGroup) findViewById(R.id.giftContainer);
        drawingSurface   = (AnimatedPointView) findViewById(R.id.drawingSurface);
        rootLayout       = (RelativeLayout) findViewById(R.id.rootView);
        // Width and height come from the same dimension, with the height one pixel smaller.
        drawingSurface.setCustomSize(
                (int) getResources().getDimension(R.dimen.first_point_height), 
                (int) getResources().getDimension(R.dimen.first_point_height) - 1);
        
        // Final so the click listener can read it; nothing here checks it for null, while
        // TutorialActivity opens this screen only after checking the user, the bonuses and a
        // welcome value above zero.
        final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        // The bonus amount is shown as plain digits, e.g. a welcome value of 50 draws "50".
        drawingSurface.setTextInsidePoint(Integer.toString(currentUser.getBonuses().getWelcome()));
        
        drawingSurface.setOnPointClickedListener(new AnimatedPointView.OnPointClickedListener() {
            @Override
            public void onPointClicked() {
                SoundEngine.getInstance().playSound(SoundEngine.Sound.SPHERE);
                SharedPreferences pref = SPApplication.getInstance().getGlobalPreferences();
                // commit() writes synchronously, so TutorialActivity's check of this flag sees it
                // at once and stops routing here.
                pref.edit().putBoolean("first_point_shown", true).commit();
                // lock receives the points value read before useSpecialBonus runs.
                balanceView.lock(currentUser.getPoints());
                // The welcome amount is read here before the next line sets it to 0; swapping
                // these two lines would spend 0.
                BonusManager.getInstance().useSpecialBonus(BonusManager.SpecialBonusType.WELCOME, currentUser.getBonuses().getWelcome());
                currentUser.getBonuses().setWelcome(0);
                drawingSurface.startFlyingAnimation();
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        // Without fillAfter an AlphaAnimation returns the view to full opacity
                        // when it ends, so the container is hidden here to keep it invisible.
                        contentContainer.setVisibility(View.GONE);
                    }
                });
                contentContainer.startAnimation(fadeOut);
            }
        });
        
        drawingSurface.setOnAnimationCompleteListener(new AnimatedPointView.OnAnimationCompleteListener() {
            @Override
            public void onAnimationComplete() {
                // Runs once the point has reached the balance icon; the 200 ms delay lets the
                // highlight show before the screen closes.
                balanceView.highlightPoints();
                balanceView.unlock();
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FirstPointActivity.this.finish();
                        Intent intent = new Intent(FirstPointActivity.this, TabBarActivity.class);
                        // If a TabBarActivity is already in the task, CLEAR_TOP closes the
                        // activities above it instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Replaces the default exit transition with a fade-out of this screen.
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                }, 200);
            }
        });
        
        // Screen positions and sizes are only valid after layout, so the flight geometry is
        // computed in the first global layout pass.
        giftContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] xy = new int[2];
                giftContainer.getLocationOnScreen(xy);
                int[] rootxy = new int[2];
                rootLayout.getLocationInWindow(rootxy);
                // Turns the gift's screen y into y relative to the root layout, e.g. gift at
                // screen y 300 with the root at window y 75 gives 225; x is kept as read.
                xy[1] -= rootxy[1];
                drawingSurface.setStartPosition(new Rect(xy[0], xy[1],
                        xy[0] + giftContainer.getWidth(), 
                        xy[1] + giftContainer.getHeight()));
                // Targets the centre of the points icon in its parent's coordinates, e.g. left 20
                // and width 40 give x 40.
                drawingSurface.setFinalDestination(
                        balanceView.getPointsIcon().getLeft() + balanceView.getPointsIcon().getWidth() / 2, 
                        balanceView.getPointsIcon().getTop() + balanceView.getPointsIcon().getHeight() / 2);
                // The guiding hand starts half a second after the positions are set.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawingSurface.startGuidingHandAnimation();
                    }
                }, 500);
                // Removing the listener keeps later layout passes from resetting the positions and
                // starting another hand animation.
                giftContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Painting runs only while the activity is in the foreground; onPause stops it again.
        drawingSurface.startPainting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        drawingSurface.stopPainting();
    }
    
}
