/*
 * A grid cell for one reward. onFinishInflate binds the icon and a PriceView and makes the whole
 * cell clickable. setReward shows a placeholder, then loads the icon asynchronously. Clicks are
 * passed to an optional listener along with the cell's current reward, and the price badge is
 * refreshed whenever the balance changes.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.PurchasedReward;
import com.tellazo.shoppoints.model.RewardItem;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;

public class RewardCell extends RelativeLayout implements User.OnUserInfoChangeListener

{
	private RewardItem reward;

	private OnRewardClickedListener listener;
	private ImageView iconView;
	private PriceView priceView;


	public RewardCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		iconView = (ImageView) findViewById(R.id.iconView);
		priceView = (PriceView) findViewById(R.id.priceView);
		// The click handler is a field initialized before the constructor body runs, so it already
		// exists here.
		setOnClickListener(onClickListener);
	}

	private OnClickListener onClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (listener != null) {
				// The cast holds because this handler is only attached to the cell itself.
				RewardCell cell = (RewardCell) v;
				RewardItem reward = cell.getReward();
				listener.onRewardClicked(reward);
			}
		}
	};

	public RewardItem getReward()
	{
		return reward;
	}

	public void setReward(RewardItem reward)
	{
		this.reward = reward;
		// Purchased rewards have no price, so the badge is hidden and not updated.
		if (reward instanceof PurchasedReward) {
			priceView.setVisibility(View.GONE);
		} else {
			priceView.setVisibility(View.VISIBLE);
			priceView.setReward(reward);
		}
		// The icon is reset first so that a reused cell does not show the previous reward's icon
		// while the new one loads.
		iconView.setImageResource(R.drawable.placeholder_125);

		Image.load(reward.getIconUrl(), DIPConvertor.dptopx(160), DIPConvertor.dptopx(160), new ImagesCache.OnImageLoadedListener()
		{
			// The match is by substring, so the loaded URL only has to contain the current icon
			// URL. An empty current URL never matches, and errors keep the placeholder.
			@Override
			public void imageLoaded(String url, Bitmap image)
			{
				// the cell may have been reused for another reward meanwhile
				if (TextUtils.isEmpty(RewardCell.this.reward.getIconUrl()) == false && url.contains(RewardCell.this.reward.getIconUrl())) {
					iconView.setImageBitmap(image);
				}
			}

			@Override
			public void imageError(String url, int statusCode)
			{

			}
		});
	}

	@Override
	public void onAuthorizationTypeChanged()
	{

	}

	@Override
	public void onUserDetailsChanged()
	{

	}

	@Override
	public void onBalanceChanged(int change)
	{
		// Re-reads the user's points so that the tint follows the new balance.
		priceView.refresh();
	}

	public interface OnRewardClickedListener
	{
		public void onRewardClicked(RewardItem reward);
	}

	public OnRewardClickedListener getListener()
	{
		return listener;
	}

	public void setListener(OnRewardClickedListener listener)
	{
		this.listener = listener;
	}
}
