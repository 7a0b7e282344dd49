/*
 * Holds one mall's details and point progress, and keeps them in step with the server, a local
 * SQLite table and the mall's list of shops. A mall is built from server JSON or from a database
 * row. Both factories first look the id up in the DAO and reuse that instance, so parsing the same
 * mall again updates the one shared object. update() fetches the shops around the device's current
 * location and replaces the item list. It then saves offers, shops and the mall through the DAO
 * and tells the listeners. While the item list has data, point totals are summed over the shops
 * instead of read from the mall's own stored progress.
 */
package com.tellazo.shoppoints.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.utils.Geo;
import com.tellazo.utils.Locator;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.Serializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mall extends Updatable<Place> implements Place {

	/**
	 * Returned through getUpdateInterval() and getUpdateDistance() as the age and movement limits,
	 * in milliseconds and metres.
	 */
	private static final long UPDATE_INTERVAL_MS = 60*60*1000; // one hour
	private static final long UPDATE_DISTANCE_M = 1000; // one km

    private UserDAO dao;
	
	private String id;
	private String name;
	private String iconURL;
	private String address;
	private GeoPoint coordinates;
	private PointsProgress checkingProgress;
	private PointsProgress walkinProgress;
	private PointsProgress scanProgress;
	private int priority;
	
	/**
	 * A new mall is registered with the DAO before its fields are filled. Later calls for the same
	 * mallId overwrite the fields of that registered instance.
	 */
	static Mall fromJSONObject(UserDAO dao, JSONObject o) {
		try {
			String id = ParseUtils.objToStr(o.get("mallId"));
			Mall m = dao.getMall(id);
			if(m == null) {
                m = new Mall();
                m.id = id;
                m.dao = dao;
                dao.addMall(m);
			}
			m.name = ParseUtils.objToStr(o.get("name"));
			m.iconURL = ParseUtils.objToStr(o.get("icon"));
			m.address = ParseUtils.objToStr(o.get("address"));
			double lat = ParseUtils.objToDouble(o.get("lat"));
			double lng = ParseUtils.objToDouble(o.get("lng"));
			// Degrees are stored as E6 integers and truncated toward zero, so 52.5 becomes
			// 52500000. If the pair is invalid, the previous coordinates are kept, which is null
			// for a new mall.
			if(Geo.isCoordinateValid(lat, lng)) {
				m.coordinates = new GeoPoint(
					(int)(lat*1E6),
					(int)(lng*1E6)
				);
			}
			m.priority = ParseUtils.objToInt(o.get("priority"));
			// A missing or JSON-null progress object becomes an empty PointsProgress, so the JSON
			// path never leaves these fields null.
			if(o.isNull("checkIn")) {
				m.checkingProgress = new PointsProgress();
			} else {
				m.checkingProgress = new PointsProgress(o.getJSONObject("checkIn"));
			}
			if(o.isNull("walkIn")) {
				m.walkinProgress = new PointsProgress();
			} else {
				m.walkinProgress = new PointsProgress(o.getJSONObject("walkIn"));
			}
			if(o.isNull("scanOffer")) {
				m.scanProgress = new PointsProgress();
			} else {
				m.scanProgress = new PointsProgress(o.getJSONObject("scanOffer"));
			}
			return m;
		} catch(Exception e) {
			throw new IllegalArgumentException("Cannot create Mall from json", e);
		}
	}

	/**
	 * Cursor columns 0 to 13 follow the same order as bind positions 1 to 14 in fillStatement.
	 * Bind indices are 1-based and cursor columns are 0-based. Shops must already be in the DAO
	 * for the item ids to resolve.
	 */
	static Mall fromSqliteCursor(UserDAO dao, Cursor c) {
        String id = c.getString(0);
		Mall mall = dao.getMall(id);
		if(mall == null) {
            mall = new Mall();
            mall.id = id;
            mall.dao = dao;
            dao.addMall(mall);
		}
		mall.name = c.getString(1);
        mall.iconURL = c.getString(2);
        mall.address = c.getString(3);
        int lat = (int)c.getLong(4);
        int lng = (int)c.getLong(5);
        mall.coordinates = new GeoPoint(lat, lng);
        mall.priority = c.getInt(6);
        // Unlike the JSON path, a null blob leaves the progress field null. The getters then
        // return null unless the item list has data.
        if(c.isNull(7)) {
            mall.checkingProgress = null;
        } else {
            mall.checkingProgress = (PointsProgress)Serializer.deserialize(c.getBlob(7));
        }
        if(c.isNull(8)) {
            mall.walkinProgress = null;
        } else {
            mall.walkinProgress = (PointsProgress)Serializer.deserialize(c.getBlob(8));
        }
        if(c.isNull(9)) {
            mall.scanProgress = null;
        } else {
            mall.scanProgress = (PointsProgress)Serializer.deserialize(c.getBlob(9));
        }
        mall.lastUpdate = c.getLong(10);
        // The centre counts only when both coordinates are present.
        if(c.isNull(11) || c.isNull(12)) {
            mall.centerLocation = null;
        } else {
            lat = (int)c.getLong(11);
            lng = (int)c.getLong(12);
            mall.centerLocation = new GeoPoint(lat, lng);
        }
        if(c.isNull(13)) {
            mall.items = new ArrayList<>();
        } else {
            mall.items = new ArrayList<>();
            // comma separated list of shop ids
            String ids = c.getString(13);
            // For "a,,b", the empty middle entry is skipped and shops "a" and "b" are looked up.
            // An id the DAO does not know is logged and dropped.
            if(!TextUtils.isEmpty(ids)) {
                String[] shopIds = ids.split(",");
                for(int i=0; i<shopIds.length; i++) {
                    String shopId = shopIds[i];
                    if(!TextUtils.isEmpty(shopId)) {
                        Shop shop = dao.getShop(shopId);
                        if(shop != null) {
                            mall.items.add(shop);
                        } else {
                            Log.w("Cannot find shop " + shopId + " in mall " + mall.getId());
                        }
                    }
                }
            }
        }
		return mall;
	}

	private Mall() {
	}

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null text fields are stored as empty strings. A null progress, centre or item list is stored
     * as SQL NULL, and the reader turns these back into null fields or an empty list.
     */
    void fillStatement(SQLiteStatement stmt) {
        stmt.bindString(1, id);
        stmt.bindString(2, notNull(name));
        stmt.bindString(3, notNull(iconURL));
        stmt.bindString(4, notNull(address));
        // Missing coordinates are written as 0,0, which hasValidLocation() reports as invalid
        // after reloading.
        if(coordinates == null) {
            stmt.bindLong(5, 0);
            stmt.bindLong(6, 0);
        } else {
            stmt.bindLong(5, coordinates.getLatitudeE6());
            stmt.bindLong(6, coordinates.getLongitudeE6());
        }
        stmt.bindLong(7, priority);
        if(checkingProgress == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindBlob(8, Serializer.serialize(checkingProgress));
        }
        if(walkinProgress == null) {
            stmt.bindNull(9);
        } else {
            stmt.bindBlob(9, Serializer.serialize(walkinProgress));
        }
        if(scanProgress == null) {
            stmt.bindNull(10);
        } else {
            stmt.bindBlob(10, Serializer.serialize(scanProgress));
        }
        stmt.bindLong(11, lastUpdate);
        if(centerLocation == null) {
            stmt.bindNull(12);
            stmt.bindNull(13);
        } else {
            stmt.bindLong(12, centerLocation.getLatitudeE6());
            stmt.bindLong(13, centerLocation.getLongitudeE6());
        }
        if(items == null) {
            stmt.bindNull(14);
        } else {
            // Shop ids are joined with commas and no trailing separator, so ids s1 and s2 give
            // "s1,s2". An empty list gives "", which reads back as an empty list.
            StringBuilder sb = new StringBuilder(128);
            boolean first = true;
            for(Place p : items) {
                if(first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append(p.getId());
            }
            stmt.bindString(14, sb.toString());
        }
    }

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconURL;
	}

	public String getAddress() {
		return address;
	}

	public GeoPoint getCoordinates() {
		return coordinates;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * When hasData() is true, a fresh PointsProgress is built by adding each item's check-in
	 * progress. Otherwise the stored field is returned as is. The walk-in and scan getters below
	 * follow the same rule.
	 */
	public PointsProgress getCheckingProgress() {
        PointsProgress ret;
        if(hasData()) {
            ret = new PointsProgress();
            for(Place p : items) {
                ret.add(p.getCheckingProgress());
            }
        } else {
            ret = checkingProgress;
        }
		return ret;
	}

	public PointsProgress getWalkinProgress() {
		PointsProgress ret;
		if(hasData()) {
			ret = new PointsProgress();
			for(Place p : items) {
				ret.add(p.getWalkinProgress());
			}
		} else {
			ret = walkinProgress;
		}
		return ret;
	}

	public PointsProgress getScanProgress() {
		PointsProgress ret;
		if(hasData()) {
			ret = new PointsProgress();
			for(Place p : items) {
				ret.add(p.getScanProgress());
			}
		} else {
			ret = scanProgress;
		}
		return ret;
	}

	@Override
	public int getTotalAvailablePoints() {
		// Each getter is called once per sum, so with item data each call rebuilds the aggregate
		// from every shop.
		return getScanProgress().getTotal() + getCheckingProgress().getTotal() + getWalkinProgress().getTotal();
	}

	@Override
	public int getEarnedPoints() {
		return getScanProgress().getEarned() + getCheckingProgress().getEarned() + getWalkinProgress().getEarned();
	}

	@Override
	public int getRemainingPoints() {
		return getScanProgress().getRemaining() + getCheckingProgress().getRemaining() + getWalkinProgress().getRemaining();
	}

	public boolean hasValidLocation() {
		// A point lying exactly on the equator or the prime meridian also counts as invalid.
		return coordinates != null && coordinates.getLatitudeE6() != 0 && coordinates.getLongitudeE6() != 0;
	}

	@Override
	public long getUpdateInterval() {
		return UPDATE_INTERVAL_MS;
	}

	@Override
	public boolean usesLocation() {
		return true;
	}

	@Override
	public long getUpdateDistance() {
		return UPDATE_DISTANCE_M;
	}

	@Override
	public void update() {
		// A request already in flight makes further calls return without notifying anyone.
		if(updateInProgress) {
			return;
		}
		final Location location = Locator.getInstance().getCurrentLocation();
		// With no fix, listeners get UNKNOWN_LOCATION and the in-progress flag is never set, so
		// the next call can try again.
		if(location == null) {
			for(OnUpdateListener<Place> listener : observer.getListeners()) {
				listener.onUpdateFailed(Consts.Error.UNKNOWN_LOCATION, null);
			}
			return;
		}

		// The flag is set before any listener runs. Both server callbacks clear it.
		updateInProgress = true;
		for(OnUpdateListener<Place> listener : observer.getListeners()) {
			listener.onUpdateStarted();
		}
		Server.getInstance().getShops(new Server.ServerListener() {
			@Override
			public void onOperationComplete(Object result) {
				updateInProgress = false;
				List<Shop> newShops = new ArrayList<Shop>();
				// All shops are parsed into a separate list first. A bad entry reports
				// INVALID_RESPONSE and leaves the current items untouched.
				try {
					JSONArray a = (JSONArray)result;
					for(int j=0; j<a.length(); ++j) {
						JSONObject shopJson = a.getJSONObject(j);
						Shop s = Shop.fromJSONObject(dao, shopJson);
						s.setOffersNeedsUpdate(true);
						newShops.add(s);
					}
				} catch(Exception e) {
					onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
					return;
				}
				items.clear();
				items.addAll(newShops);
				// The centre records the location the request was made from, captured before the
				// call, not where the device is when the reply arrives.
				centerLocation = new GeoPoint(Geo.dblToE6(location.getLatitude()), Geo.dblToE6(location.getLongitude()));
				lastUpdate = new Date().getTime();
                // Only check-in and walk-in offers are collected, so capacity is two per shop.
                List<Offer> offers = new ArrayList<Offer>(newShops.size()*2);
                for(Shop s : newShops) {
                    if(s.getCheckinOffer() != null) {
                        offers.add(s.getCheckinOffer());
                    }
                    if(s.getWalkinOffer() != null) {
                        offers.add(s.getWalkinOffer());
                    }
                }
                // Offers are saved first, then shops, then the mall row whose item column lists
                // those shops' ids.
                dao.resaveOffers(offers);
				dao.resaveShops(newShops);
				dao.resaveMall(Mall.this);

				for(OnUpdateListener<Place> listener : observer.getListeners()) {
					// Each listener gets its own copy of the item list, so changing it does not
					// touch the mall's items.
					listener.onUpdated(new ArrayList<Place>(items));
				}
			}

			@Override
			public void onOperationFailed(Consts.Error code, String message) {
				updateInProgress = false;
				// This error is stored as an empty result for this location, with centre and time
				// stamped so the mall is not refetched at once. Other errors leave items and
				// timestamps unchanged.
				if(code == Consts.Error.LOCATION_NOT_SUPPORTED) {
					items.clear();
					centerLocation = new GeoPoint(Geo.dblToE6(location.getLatitude()), Geo.dblToE6(location.getLongitude()));
					lastUpdate = new Date().getTime();
					dao.resaveMall(Mall.this);
				}
				for(OnUpdateListener<Place> listener : observer.getListeners()) {
					listener.onUpdateFailed(code, message);
				}
			}
		}, dao.getOwner(), Consts.Method.GET_SHOPS, location.getLatitude(), location.getLongitude(), getId());
	}


}
