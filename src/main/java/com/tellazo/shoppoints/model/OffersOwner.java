/*
 * Base for shops and shop networks that hold a list of offers fetched from the server, cached in
 * memory and persisted through the UserDAO. updateOffers allows one request at a time, guarded by
 * loading. The response is split so that check-in and walk-in offers go into their own fields
 * while the rest form the visible list; then the owner and all offers are resaved and the update
 * listeners are told. needsUpdate and hasCache together decide offersNeedsUpdate. Check-in bonus
 * changes go through setCheckInBonus, which saves and then notifies the check-in listeners.
 */
package com.tellazo.shoppoints.model;

import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for objects which can own offer. Main goal of this class
 * is to load offers list and perform caching and synchronization of it.
 */
public abstract class OffersOwner {
	
	/**
	 * Each owner kind carries an id key string, shopId or networkId.
	 */
	public static enum OffersOwnerType {
		SHOP ("shopId"),
		SHOP_NETWORK ("networkId");
		
		private OffersOwnerType(String idKey) {
			this.idKey = idKey;
		}

		public final String idKey;
		
	}
	
	public static interface OnCheckinBonusListener {
		public void onCheckinBonusChanged();
	}
	
	/**
	 * Callback interface used to listen to shop offers list events.
	 * 
	 */
	public static interface OnOffersUpdateListener {
		void onOffersUpdateStarted(OffersOwner owner);
		void onOffersUpdated(OffersOwner owner);
		void onOffersUpdateFailed(OffersOwner owner, Consts.Error err, String error);
	}
	
	

	protected ArrayList<Offer> offers = new ArrayList<Offer>();
	/**
	 * Created lazily on the first add; null means no listener was ever registered.
	 */
	private List<OnOffersUpdateListener> updateListeners;
	protected boolean needsUpdate;

	protected boolean loading;
	
	protected UserDAO dao;
	
	protected OffersOwner(UserDAO dao) {
		this.dao = dao;
	}
    
	public abstract String getId();
	
	public abstract OffersOwnerType getType();
	
    public abstract String getName();
    
    public abstract String getHint();
    
    public abstract GeoPoint getCoordinates();
    
    public abstract String getAddress();
    
    public abstract Date getLastWalkInDate();
	
	
	/**
	 * Adds offers update listener
	 */
    public void addOnOffersUpdateListener(OnOffersUpdateListener listener) {
    	if (updateListeners == null) {
    		updateListeners = new ArrayList<OnOffersUpdateListener>();
    	}
    	// There is no duplicate check, so a listener added twice is called twice.
    	updateListeners.add(listener);
    }
    
	/**
	 * Removes offers update listener
	 */
    public void removeOnOffersUpdateListener(OnOffersUpdateListener listener) {
    	if (updateListeners != null) {
    		updateListeners.remove(listener);
    	}
    }
    
    /**
     * Returns a copy of the cached offers list
     */
    public List<Offer> getOffers() {
    	return new ArrayList<Offer>(offers);
    }
    
    /**
     * Joins ids with commas, so offers 3, 7 and 12 give "3,7,12"; a null list gives an empty
     * string.
     */
    protected static String packOffersIds(List<Offer> offers) {
		if (offers == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Offer offer : offers) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append(offer.getId());
		}
		return sb.toString();
	}
    
    /**
     * Reverses packOffersIds by looking each id up in the DAO, so the offers must already be
     * registered there. A null or empty string gives an empty list, and Integer.parseInt throws
     * NumberFormatException on a non-numeric piece.
     */
    protected static ArrayList<Offer> unpackOffers(UserDAO dao, String offersIds) {
		ArrayList<Offer> offers;
		if (TextUtils.isEmpty(offersIds)) {
			offers = new ArrayList<Offer>();
		} else {
			offers = new ArrayList<Offer>();
			String[] split = offersIds.split(",");
			for (String idStr : split) {
				offers.add(dao.getOffer(Integer.parseInt(idStr)));
			}
		}
		return offers;
	}
    
    /**
     * Starts offer list synchronization task
     */
    public void updateOffers() {
    	// A second call while a load is running throws, so callers check isLoadingOffers or
    	// offersNeedsUpdate first.
    	if (loading) {
    		throw new IllegalStateException("Update is in progress");
    	}
    	loading = true;
		if (updateListeners != null) {
			for (OnOffersUpdateListener listener : updateListeners) {
				listener.onOffersUpdateStarted(OffersOwner.this);
			}
		}		
		Server.getInstance().getOffers(new Server.ServerListener() {
			
			public void onOperationComplete(Object result) {
				// Cleared before parsing, so a new update can start even if parsing fails.
				loading = false;
				try {
					JSONArray offers = (JSONArray) result;
					ArrayList<Offer> allOffers = new ArrayList<Offer>(offers.length());
					ArrayList<Offer> completeOffers = new ArrayList<Offer>(offers.length());
					for (int index = 0; index < offers.length(); index++) {
						JSONObject offerObj = offers.getJSONObject(index);
						// Passing null makes fromJson take each offer's kind from its product.
						Offer offer = Offer.fromJson(dao, null, offerObj);
						// Only the last check-in offer and the last walk-in offer in the array are
						// kept in their fields. All offers, these included, go into allOffers for
						// saving.
						if (offer instanceof CheckInOffer) {
							checkinOffer = (CheckInOffer) offer;
						} else if (offer instanceof WalkInOffer) {
							walkinOffer = (WalkInOffer) offer;
						} else {
							completeOffers.add(offer);
						}
						allOffers.add(offer);
					}
					// The visible list is replaced rather than merged, so offers the server no
					// longer returns drop out.
					OffersOwner.this.offers.clear();
					OffersOwner.this.offers.addAll(completeOffers);
					onOffersListUpdated();
					needsUpdate = false;
					hasCache = true;
					dao.resaveOffersOwner(OffersOwner.this);
					dao.resaveOffers(allOffers);
					if (updateListeners != null) {
						for (OnOffersUpdateListener listener : updateListeners) {
							listener.onOffersUpdated(OffersOwner.this);
						}
					}
					// Reset so that the cached-data notice can be shown again after new data
					// arrives.
					cacheNotificationWasDisplayed = false;
				} catch (Exception e) {
					onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
				}
			}
			
			public void onOperationFailed(Consts.Error err, String error) {
				loading = false;
				if (updateListeners != null) {
					for (OnOffersUpdateListener listener : updateListeners) {
						listener.onOffersUpdateFailed(OffersOwner.this, err, error);
					}
				}
			}
		}, dao.getOwner(), getType(), getId());
    }
    
    /**
     * Called then downloaded offers updates cached list
     */
    protected void onOffersListUpdated() {
    }
    
    
    protected WalkInOffer walkinOffer;
    
    /**
     * @return True if it is now downloading
     */
    public boolean isLoadingOffers() {
    	return loading;
    }
    
    /**
     * @return True if update offers makes sense for this object
     */
    public boolean offersNeedsUpdate() {
    	// True only when idle and when either nothing was ever loaded or
    	// setOffersNeedsUpdate(true) marked the data stale.
    	return !loading && (!hasCache || needsUpdate);
    }
    
    void setOffersNeedsUpdate(boolean needsUpdate) {
    	this.needsUpdate = needsUpdate;
    }
    
    protected boolean hasCache;
    
    /**
     * @return True if there are cached data for this object or update has been completed
     */
    public boolean hasOffersCache() {
    	return hasCache;
    }
    
    private boolean cacheNotificationWasDisplayed;
    
    public boolean wasCacheNotificationDisplayed() {
    	return cacheNotificationWasDisplayed;
    }
    
    public void setCacheNotificationWasDisplayed(boolean cacheNotificationWasDisplayed) {
    	this.cacheNotificationWasDisplayed = cacheNotificationWasDisplayed;    
    }
    
    protected CheckInOffer checkinOffer;
    
    protected List<OnCheckinBonusListener> checkinListeners;
    
    public void addOnCheckinBonusListener(OnCheckinBonusListener listener) {
    	if (checkinListeners == null) {
    		checkinListeners = new ArrayList<OffersOwner.OnCheckinBonusListener>();
    	}
    	if (!checkinListeners.contains(listener)) {
    		checkinListeners.add(listener);
    	}
    }
    
    public void removeOnCheckinBonusListener(OnCheckinBonusListener listener) {
    	if (checkinListeners != null) {
    		checkinListeners.remove(listener);
    	}
    }
    
    CheckInOffer getCheckinOffer() {
    	return checkinOffer;
    }
    
    WalkInOffer getWalkinOffer() {
    	return walkinOffer;
    }
    
    public int getCheckInBonus() {
    	// Returns -1 when there is no check-in offer, which matches the bonus empty value.
    	return checkinOffer == null ? -1 : checkinOffer.getBonus();
    }
    
    /**
     * Requires a check-in offer. The offer saves itself and fires its own bonus listener before
     * the owner is saved and the check-in listeners run.
     */
    void setCheckInBonus(int checkInBonus) {
    	checkinOffer.setBonus(checkInBonus);
    	dao.resaveOffersOwner(this);
    	if (checkinListeners != null) {
    		for (OnCheckinBonusListener listener : checkinListeners) {
    			listener.onCheckinBonusChanged();
    		}
    	}
    }

}
