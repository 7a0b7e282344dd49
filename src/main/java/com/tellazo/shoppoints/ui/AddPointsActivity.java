/*
 * Base activity that plays a "points earned" sequence over its content. A subclass's layout must
 * contain a RelativeLayout rootView, into which setContentView adds the add_points_activity
 * overlay and wires the drawing surface's callbacks. showAddPointsAnimation flies a snapshot of a
 * source view to the standard starting rect. When that ends, showAddPointsView fades the overlay
 * in and starts the point animation. A tap on the point starts its flight to the balance icon, and
 * completion fades the overlay out and calls onAddPointsFinished. The overlay's arguments are kept
 * in fields so the state can be saved and restored while it is active.
 */
package com.tellazo.shoppoints.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.DIPConvertor;

public abstract class AddPointsActivity extends BaseActivity {

	private RelativeLayout addPointsRootView;

	private AddPointsView addPointsView;

	/**
	 * True from showAddPointsView until hideAddPointsView; it gates back navigation, state saving
	 * and the first-layout hide.
	 */
	private boolean addPointsViewActive;

	private int balance;

	private BalanceView balanceView;

	private TextView descriptionView;

	private ImageView iconView;

	private AnimatedPointView drawingSurface;

	private RelativeLayout rootView;

	private ViewGroup descriptionContainer;

	private AddPointsReason reason;

	private String description;

	private int amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		rootView = (RelativeLayout) findViewById(R.id.rootView);
		if (rootView == null) {
			// Subclasses must call setContentView with a layout ID; the overlay and every view
			// field below are set up only here.
			throw new RuntimeException("AddPointsActivity must have RelativeLayout with id R.id.root as its root view");
		}
		
		addPointsRootView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.add_points_activity, rootView, false);
		rootView.addView(addPointsRootView);
		
		
		balanceView = (BalanceView) addPointsRootView.findViewById(R.id.balanceView);
		descriptionContainer = (ViewGroup) addPointsRootView.findViewById(R.id.descriptionContainer);
		descriptionView = (TextView) addPointsRootView.findViewById(R.id.descriptionView);
		iconView = (ImageView) addPointsRootView.findViewById(R.id.iconView);
		// Looked up from the whole activity rather than the overlay, so it can sit anywhere in the
		// hierarchy.
		drawingSurface = (AnimatedPointView) findViewById(R.id.drawingSurface);
		
		drawingSurface.setOnPointClickedListener(new AnimatedPointView.OnPointClickedListener() {
			@Override
			public void onPointClicked() {
				drawingSurface.startFlyingAnimation();
			}
		});
		
		drawingSurface.setOnAnimationCompleteListener(new AnimatedPointView.OnAnimationCompleteListener() {
			@Override
			public void onAnimationComplete() {
				// unlock pairs with the lock(balance) in showAddPointsView and runs before the
				// highlight.
				balanceView.unlock();
				balanceView.highlightPoints();
				// The 300 ms delay leaves the highlight visible before the overlay starts fading.
				mainThreadHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideAddPointsView();
					}
				}, 300);
			}
		});
		
		drawingSurface.setOnStartingPositionChangedListener(new AnimatedPointView.OnStartingPositionChangedListener() {
			
			@Override
			public void onStartingPositionChanged() {
				// Target is the centre of the balance points icon, e.g. left 20, width 40, top 10,
				// height 40 gives (40, 30).
				drawingSurface.setFinalDestination(balanceView.getPointsIcon().getLeft() + balanceView.getPointsIcon().getWidth() / 2, 
						balanceView.getPointsIcon().getTop() + balanceView.getPointsIcon().getHeight() / 2);
				Rect r = drawingSurface.getStartPosition();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descriptionContainer.getLayoutParams();
				// Keeps the description 16dp below the point's starting rect whenever that rect
				// moves.
				lp.topMargin = r.bottom + DIPConvertor.dptopx(16);
				descriptionContainer.requestLayout();
			}
		});
		
		// Hides the overlay only after the first layout, so its views are already measured when
		// the starting position is computed; runs once, and leaves an overlay restored as active.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (!addPointsViewActive) {
					addPointsRootView.setVisibility(View.INVISIBLE);
				}
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// While the overlay is active, back presses are ignored, so the sequence cannot be left
		// halfway.
		if (!addPointsViewActive) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when inactive, so a restore then finds the flag missing and does
		// nothing.
		if (addPointsViewActive) {
			outState.putBoolean("addPointsViewActive", addPointsViewActive);
			outState.putInt("balance", balance);
			outState.putInt("amount", amount);
			outState.putSerializable("reason", reason);
			outState.putString("description", description);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getBoolean("addPointsViewActive", false)) {
			// Restoring goes straight to the overlay and skips the flying snapshot.
			showAddPointsView(savedInstanceState.getInt("balance"), savedInstanceState.getInt("amount"), 
					(AddPointsReason) savedInstanceState.getSerializable("reason"), savedInstanceState.getString("description"));
		}
	}

	/**
	 * @param fromView
	 *            - view from which points animation should start.
	 * @param entity
	 *            - entity (usually shop) to which you adding points
	 */
	public void showAddPointsAnimation(View fromView, int balance, int amount, AddPointsReason reason, OffersOwner entity) {
		Rect sourceRect = new Rect(); 
		// The global visible rect is the part of fromView on screen, in window coordinates.
		fromView.getGlobalVisibleRect(sourceRect);

		showAddPointsAnimation(fromView, sourceRect, balance, amount, reason, entity);
	}
	
	/**
	 * @param fromView
	 *            - view from which points animation should start.
	 * @param fromRect
	 *            - rect from which points animation should start.
	 * @param entity
	 *            - entity (usually shop) to which you adding points
	 */
	public void showAddPointsAnimation(View fromView, Rect fromRect, final int balance, final int amount, final AddPointsReason reason, OffersOwner entity) {
		
		// The number drawn in the point is always the amount, even when the description is the
		// first-launch text.
		drawingSurface.setTextInsidePoint(Integer.toString(amount));
		
		String description;
		
		// Only these three branches read entity; FOR_FIRST_LAUNCH and FOR_PROMO both take the else
		// text and never touch entity.
		if (reason == AddPointsReason.FOR_CHECKIN) {
			description = String.format(getString(R.string.shop_checkin_bonus_earned),
					amount, CountableTitle.getTitle(amount, R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0),
					entity.getName());
		} else if (reason == AddPointsReason.FOR_SCAN) {
			description = String.format(getString(R.string.shop_scan_bonus_earned),
					amount, CountableTitle.getTitle(amount, R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0),
					entity.getName());
		} else if (reason == AddPointsReason.FOR_WALKIN) {
			description = String.format(getString(R.string.shop_walking_bonus_earned),
					amount, CountableTitle.getTitle(amount, R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0),
					entity.getName());
		} else {
			description = getString(R.string.POINTS_FOR_FIRST_LAUNCH);
		}
		
		addPointsView = new AddPointsView(this);

		// The snapshot ends 8dp inside the point's standard starting rect on every side, e.g. a
		// 200px-wide rect becomes 200 minus 16dp wide.
		Rect destinationRect = AnimatedPointView.getStandartStartingPosition();
		
		int margin = DIPConvertor.dptopx(8);
		destinationRect.left += margin;
		destinationRect.top += margin;
		destinationRect.right -= margin;
		destinationRect.bottom -= margin;
		
		
		// The anonymous listener needs an effectively final copy, since description is assigned in
		// branches.
		final String finalDescription = description;
		addPointsView.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showAddPointsView(balance, amount, reason, finalDescription);
			}
		});

		addPointsView.animateOnRoot(rootView, fromView, fromRect, destinationRect);

		// Hidden right after the snapshot is taken, so only the flying copy is seen.
		fromView.setVisibility(View.INVISIBLE);
	}
	
	
	
	private void showAddPointsView(int balance, int amount, AddPointsReason reason, String description) {
		// Fields are stored first so onSaveInstanceState can rebuild this exact call.
		addPointsViewActive = true;
		this.balance = balance;
		this.amount = amount;
		this.reason = reason;
		this.description = description;
		balanceView.lock(balance);
		iconView.setImageResource(reason.iconRes);
		descriptionView.setText(description);

		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted rather than done inside the callback, so the hierarchy isn't
				// changed during animation dispatch; after a restore addPointsView is null and
				// nothing is removed.
				mainThreadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						rootView.removeView(addPointsView);
					}
				});
			}
		});
		addPointsRootView.startAnimation(animation);
		// Made visible after startAnimation; the 0-to-1 alpha keeps it from flashing fully opaque.
		addPointsRootView.setVisibility(View.VISIBLE);
		drawingSurface.startPainting();
		drawingSurface.startStaticAnimation();
	}

	private void hideAddPointsView() {
		// Cleared before the fade, so back presses work again during the fade-out.
		addPointsViewActive = false;
		
		drawingSurface.stopPainting();

		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				addPointsRootView.setVisibility(View.INVISIBLE);
				onAddPointsFinished();
			}
		});
		addPointsRootView.startAnimation(animation);
	}
	
	/**
	 * Empty hook that subclasses override; it runs after the fade-out ends and the overlay is
	 * invisible.
	 */
	public void onAddPointsFinished() {
	}
	
	public ImageView createPointsView(int points) {
		ImageView pointView = new ImageView(this);
		// Each call decodes the sphere drawable anew and draws onto a same-sized ARGB copy,
		// leaving the decoded source unchanged.
		Bitmap sourceSphere = BitmapFactory.decodeResource(getResources(), R.drawable.point_huge);
		Bitmap pointsSphere = Bitmap.createBitmap(sourceSphere.getWidth(), sourceSphere.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(pointsSphere);
		canvas.drawBitmap(sourceSphere, 0, 0, null);

		Paint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(DIPConvertor.dptopx(80));
		textPaint.setColor(getResources().getColor(R.color.white));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// Baseline y = (height - top - bottom) / 2 centres the text vertically, e.g. height 200,
		// top -80, bottom 20 gives 130, so the glyphs span 50 to 150 around the middle, 100.
		canvas.drawText(Integer.toString(points), pointsSphere.getWidth() / 2, (pointsSphere.getHeight()
				- textPaint.getFontMetrics().top - textPaint.getFontMetrics().bottom) / 2f, textPaint);

		pointView.setImageBitmap(pointsSphere);
		pointView.setScaleType(ImageView.ScaleType.FIT_XY);
		return pointView;
	}
	
	public enum AddPointsReason {
		/**
		 * Each reason carries the overlay icon; FOR_FIRST_LAUNCH reuses the walk-in icon and
		 * FOR_PROMO the check-in icon.
		 */
		FOR_CHECKIN(R.drawable.reward_for_checkin),
		FOR_SCAN(R.drawable.reward_for_scan),
		FOR_WALKIN(R.drawable.reward_for_walkin),
		FOR_FIRST_LAUNCH(R.drawable.reward_for_walkin),
		FOR_PROMO(R.drawable.reward_for_checkin);
		
		public int iconRes;
		
		private AddPointsReason(int iconRes) {
			this.iconRes = iconRes;
		}
	}
}
