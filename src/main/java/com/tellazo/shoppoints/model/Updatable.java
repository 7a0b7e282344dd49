package com.tellazo.shoppoints.model;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.utils.Geo;
import com.tellazo.utils.Locator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Base class for user data emitter. Fires events when data is updated.
 * You can subscribe for such events via addOnUpdateListener and unsubscribe via removeOnUpdateListener. 
 * Listeners are kept via weak links, so you needn't unsubscribe object if it is destroyed.
 * Concrete realizations must overide update() method, which performs data loading.
 */
public abstract class Updatable<T>
{
	/**
	 * Listeners are held weakly, so a listener with no other strong reference stops receiving
	 * events.
	 */
	protected WeakObserver<OnUpdateListener<T>> observer;
	protected ArrayList<T> items;
	protected GeoPoint centerLocation = null;
	protected long lastUpdate;
	protected boolean updateInProgress;
	
	/** 
	 * Listener which recieve updatable related events 
	 */
	public interface OnUpdateListener<T>
	{
		/** Called when update starts */
		void onUpdateStarted();
		
		/** Called when data updated successfully */
		void onUpdated(List<T> items);
		
		/** Called when update failed */
		void onUpdateFailed(Consts.Error error, String message);
	}

	protected Updatable()
	{
		observer = new WeakObserver<OnUpdateListener<T>>();
		items = new ArrayList<T>();
	}
	
	/** How much time to wait after last update. After this time update() method
	 * will initiate data reloading.
	 */
	public abstract long getUpdateInterval();
	
	/** How far user should move between updates */
	public long getUpdateDistance()
	{
		return 0;
	}
	
	/** True if update is in progress */
	public boolean isUpdateInProgress()
	{
		return updateInProgress;
	}
	
	/** Returns true if updatable was sucessfully updated at least once */
	public boolean hasData()
	{
		// lastUpdate of 0 means never updated; subclasses must set it only on success.
		return lastUpdate != 0;
	}
	
	/**
	 * Returns wether updatable uses location in its update algorithm
	 */
	public abstract boolean usesLocation();
	
	/**
	 * Returns true if update for this updatable  is needed.
	 * Update can be needed if update distance or update interval are expired.
	 */
	public boolean isUpdateNeeded()
	{
		// Never request a second update while one is running.
		if (updateInProgress)
		{
			return false;
		}
		if (usesLocation())
		{
			// With no previous center, the distance is treated as infinite, so a location-based
			// updatable always updates first time.
			double updateDistance = Double.MAX_VALUE;
			if (centerLocation != null)
			{
				Location location = Locator.getInstance().getCurrentLocation();
				if (location == null)
				{
					// An unknown current location gives distance 0, so only the interval check can
					// trigger an update.
					updateDistance = 0;
				}
				else
				{
					updateDistance = Geo.distanceE6(
							centerLocation.getLatitudeE6(), 
							centerLocation.getLongitudeE6(), 
							Geo.dblToE6(location.getLatitude()), 
							Geo.dblToE6(location.getLongitude()));
				}
			}
			// The default update distance of 0 means any movement at all triggers an update.
			if (updateDistance > getUpdateDistance())
			{
				return true;
			}
		}
		// With lastUpdate 0 the elapsed time is huge, so a never-updated instance is always due.
		if (new Date().getTime() - lastUpdate > getUpdateInterval())
		{
			return true;
		}
		return false;
	}	
	
	public long getLastUpdateDate()
	{
		return lastUpdate;
	}
	
	/**
	 * Subscribes for updates
	 */
	public void addOnUpdateListener(OnUpdateListener<T> listener)
	{
		observer.addListener(listener);
	}
	
	/**
	 * Unsubscribes from updates
	 */
	public void removeOnUpdateListener(OnUpdateListener<T> listener)
	{
		observer.removeListener(listener);
	}

	/**
	 * Initiates data loading
	 */
	public abstract void update();
	
	public GeoPoint getCenterLocation()
	{
		return centerLocation;
	}
	
	/** 
	 * Returns unmodifiable list of fetched items 
	 */
	public List<T> getItems()
	{
		return items == null ? null : Collections.unmodifiableList(items);
	}
}
