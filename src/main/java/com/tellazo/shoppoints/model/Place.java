/*
 * Describes a location shown on the map with its points figures, and supplies the overlay item
 * that draws its pin. Shops get a pin drawn at runtime with their remaining points printed on it;
 * these pins are kept in a shared LRU cache keyed by label and selection. Other places use fixed
 * mall pins.
 */
package com.tellazo.shoppoints.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.utils.DIPConvertor;

import java.util.LinkedHashMap;
import java.util.Map;

public interface Place {

	String getId();
	
	String getName();
	
	String getAddress();
	
	String getIconUrl();
	
	GeoPoint getCoordinates();
	
	boolean hasValidLocation();
	
	int getTotalAvailablePoints();

	int getRemainingPoints();
	
	int getEarnedPoints();
	
	int getPriority();
	
	PointsProgress getScanProgress();
	
	PointsProgress getCheckingProgress();
	
	PointsProgress getWalkinProgress();
	
	@SuppressWarnings("serial")
	public static class ExtendedOverlayItem extends OverlayItem {

		
		/**
		 * One paint is shared by all items, and its color is set again each time a shop marker is
		 * drawn.
		 */
		private static TextPaint textPaint;
		
		private static LinkedHashMap<String, Drawable> cachedDrawables;
		
		/**
		 * Upper bound on cached markers; removeEldestEntry drops the least recently accessed entry
		 * once a 33rd is added.
		 */
		private static int MAX_CACHE_SIZE = 32; 
		
		static {
			textPaint = new TextPaint();
			textPaint.setTextSize(DIPConvertor.dptopx(12));
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			// Access-ordered map that drops the least recently used marker past the size limit
			cachedDrawables = new LinkedHashMap<String, Drawable>(MAX_CACHE_SIZE, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(
						Map.Entry<String, Drawable> eldest) {
					return size() > MAX_CACHE_SIZE;
				}
			};
		}

		
		public ExtendedOverlayItem(Place place) {
			super(place.getCoordinates(), place.getName(), place.getAddress());
			this.place = place;
		}

		public Place getPlace() {
			return place;
		}
		
		private Place place;
		
		private boolean selected;
		
		/**
		 * Positions the drawable so its bottom center sits on the map point: a 40 by 60 pixel pin
		 * gets bounds (-20, -60, 20, 0).
		 */
		private Drawable boundCenterBotton(Drawable drawable) {
			drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2, 0);
			return drawable;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		@Override
		public Drawable getMarker(int stateBitset) {
			Resources res = SPApplication.getInstance().getResources();
			if (place instanceof Shop) {
				int remainingPoints = place.getRemainingPoints();
				String text;
				// Values of 1000 or more are shown in whole thousands, so 2500 becomes "2k".
				if (remainingPoints >= 1000)
					text = String.format("%dk", remainingPoints / 1000);
				else
					text = Integer.toString(remainingPoints);
				
				// The s suffix keeps selected and unselected markers with the same label apart in
				// the cache.
				String selectedStr = text;
				if (selected)
					selectedStr += "s";
				
				Drawable cachedDrawable = cachedDrawables.get(selectedStr);
				
				if (cachedDrawable == null) {
					
					Bitmap bmp = Bitmap.createBitmap(DIPConvertor.dptopx(27), DIPConvertor.dptopx(45), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bmp);
					
					Drawable bg;
					if (selected) {
						textPaint.setColor(0xFFFF9022);
						bg = res.getDrawable(R.drawable.pin_white);
					} else {
						textPaint.setColor(Color.WHITE);
						bg = res.getDrawable(R.drawable.pin);
					}
					
					bg.setBounds(0, 0, DIPConvertor.dptopx(27), DIPConvertor.dptopx(45));
					bg.draw(c);
					
					c.drawText(text, DIPConvertor.dptopx(27 / 2), DIPConvertor.dptopx(18), textPaint);
					
					cachedDrawable = new BitmapDrawable(res, bmp);
					if (selected) {
						cachedDrawables.put(selectedStr, cachedDrawable);
					}
				}
				return boundCenterBotton(cachedDrawable);
			}
			// Places that are not shops use the fixed mall pins, which are not cached.
			return selected ? boundCenterBotton(res.getDrawable(R.drawable.pin_mall_white)) : boundCenterBotton(res.getDrawable(R.drawable.pin_mall));
		}
		
	}
	
}
