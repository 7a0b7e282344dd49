/*
 * Draws one row of the favorites list: a shop network's name, its icon and its favorite mark.
 * Child views are looked up once after inflation, and setNetwork and setFavorite refill a row each
 * time the list reuses it.
 */
package com.tellazo.shoppoints.ui.favorite;

import static com.tellazo.utils.DIPConvertor.dptopx;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.ShopNetwork;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.utils.ImagesCache.OnImageLoadedListener;

public class ShopNetworkCell extends LinearLayout {
	
	private TextView titleView;
	private ImageView iconView;
	private ImageView favoriteIcon;
	
	private ShopNetwork network;

	public ShopNetworkCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView)findViewById(R.id.iconView);
		titleView = (TextView)findViewById(R.id.titleView);
		favoriteIcon = (ImageView)findViewById(R.id.favoriteIcon);
	}

	public ShopNetwork getNetwork() {
		return network;
	}

	/**
	 * The placeholder is set before the asynchronous load starts, so a reused row does not keep
	 * showing the previous network's icon; the icon is requested at 40 by 32 dp converted to
	 * pixels.
	 */
	public void setNetwork(ShopNetwork network) {
		this.network = network;
		
		titleView.setText(network.getName());
		
		iconView.setImageResource(R.drawable.placeholder_49);
		
		Image.load(network.getIcon(), dptopx(40), dptopx(32), new OnImageLoadedListener() {
			@Override
			public void imageError(String url, int statusCode) {
			}
			@Override
			public void imageLoaded(String url, Bitmap image) {
				// The cell may have been reused for another network by the time the image arrives
				String iconUrlStart = ShopNetworkCell.this.network.getIcon();
				// The reported url only has to contain the current icon address; a null icon
				// address never matches, so no image is set.
				if (iconUrlStart != null && url.contains(iconUrlStart)) {
					iconView.setImageBitmap(image);
				}
			}
		});
	}

	/**
	 * Changes only the mark's drawable; the row keeps no favorite state of its own.
	 */
	public void setFavorite(boolean favorite) {
		favoriteIcon.setImageResource(favorite ? R.drawable.favorite_on : R.drawable.favorite_off);
	}
	
}
