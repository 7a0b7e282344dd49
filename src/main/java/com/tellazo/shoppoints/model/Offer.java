/*
 * Models a reward offer tied to a product, in four kinds whose subclasses are chosen by OfferType.
 * Offers are built from server JSON through fromJson or from a database row through
 * fromSqliteCursor. New instances go through newOffer, which registers them with the UserDAO,
 * while fromJson updates an offer already registered under the same id in place. Bonus changes go
 * through setBonus and setBonusLastUseDate, which resave through the DAO. The icon bitmap is
 * loaded lazily and its progress is reported to OnLogoListener observers.
 */
package com.tellazo.shoppoints.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.Serializer;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Offer {
	
	/**
	 * Stored as the next or last use date when the server sends none.
	 */
	public static final long UNKNOWN_DATE = 0;
	
	/**
	 * Bonus total and earned value meaning the offer carries no bonus; set when the JSON bonus is
	 * null or missing.
	 */
	public static final int BONUS_EMPTY_VALUE = -1;
	
	/**
	 * Returned by getBonus once the whole bonus has been earned.
	 */
	public static final int BONUS_USED_VALUE = 0;
	
	/**
	 * The numbers in serverType are the server's kind codes; fillStatement also writes them to the
	 * database.
	 */
	public static enum OfferType {
		BASE_OFFER (1),
		
		SCAN_OFFER (2),
		
		CHECK_IN (3),
		
		WALK_IN (4);

		private OfferType(int serverType) {
			this.serverType = serverType;
		}

		private final int serverType;
		
		/**
		 * Linear search over the constants; returns null for a code that no constant carries.
		 */
		static public OfferType fromServerType(int serverType) {
			for (OfferType type : OfferType.values()) {
				if (type.serverType == serverType) {
					return type;
				}
			}
			return null;
		}
		
	}
	
	public static interface OnBonusChangedListener {
		
		public void onBonusChanged(Offer offer);
		
	}
	
	/**
	 * offerType may be null, in which case the kind is read from product.kind, so the product
	 * object must then be present. Throws JSONException when id is missing, or when total or
	 * earned is missing inside a non-null bonus.
	 */
	public static Offer fromJson(UserDAO dao, OfferType offerType, JSONObject json) throws JSONException {
		int id = json.getInt("id");
		int bonus, bonusEarned;
		long bonusNextUse;
		long bonusLastUse;
		if (!json.isNull("bonus")) {
			JSONObject jsonBonus = json.getJSONObject("bonus");
			bonus = jsonBonus.getInt("total");
			bonusEarned = jsonBonus.getInt("earned");
			if (jsonBonus.has("nextUseDate"))
				bonusNextUse = ParseUtils.objToDate(jsonBonus.get("nextUseDate"));
			else
				bonusNextUse = UNKNOWN_DATE;
			if (jsonBonus.has("lastUseDate"))
				bonusLastUse = ParseUtils.objToDate(jsonBonus.get("lastUseDate"));
			else
				bonusLastUse = UNKNOWN_DATE;			
		} else {
			bonus = BONUS_EMPTY_VALUE;
			bonusNextUse = UNKNOWN_DATE;
			bonusLastUse = UNKNOWN_DATE;
			bonusEarned = BONUS_EMPTY_VALUE;
		}
		
		Product product = null;
		if (!json.isNull("product"))
			product = new Product(json.getJSONObject("product"));		
		
		// An existing offer takes total, earned, last and next use and product over.
		Offer offer = dao.getOffer(id);
		
		// Updating the registered instance keeps its listeners and loaded icon, which a fresh
		// object would not have; the stored type is not re-read.
		if (offer != null) {
			offer.bonusTotal = bonus;
			offer.bonusEarned = bonusEarned;
			offer.bonusPreviousUse = bonusLastUse;
			offer.bonusNextUse = bonusNextUse;
			offer.product = product;
		} else {
		
			OfferType type;
			if (offerType != null)
				type = offerType;
			else {
				int serverType = ParseUtils.objToInt(json.getJSONObject("product").get("kind"));
				type = OfferType.fromServerType(serverType);
			}
			
			offer = newOffer(dao, type, id, bonus, bonusEarned, bonusLastUse, bonusNextUse, product);
		}
		
		return offer;
	}	
	
	/**
	 * Column order 0 to 6 mirrors bind positions 1 to 7 in fillStatement: id, type code, total,
	 * earned, last use, next use, serialized product.
	 */
	public static Offer fromSqliteCursor(UserDAO dao, Cursor cursor) {
		int id = cursor.getInt(0);

		OfferType type = OfferType.fromServerType(cursor.getInt(1));
		
		int bonus = cursor.getInt(2);

		int bonusEarned = cursor.getInt(3);
		
		long bonusLastUse = cursor.getLong(4);
		
		long bonusNextUse = cursor.getLong(5);

		Product product = (Product) Serializer.deserialize(cursor.getBlob(6));

		return newOffer(dao, type, id, bonus, bonusEarned, bonusLastUse, bonusNextUse, product);
		
	}		
	
	/**
	 * Every new instance is handed to dao.addOffer before it is returned, so later lookups by id
	 * find it.
	 */
	private static Offer newOffer(UserDAO dao, OfferType type, int id, int bonus, int bonusEarned, long bonusPreviousUse, long bonusNextUse, Product product) {
		
		Offer offer;
		
		switch (type) {
			case BASE_OFFER:
				offer = new BaseOffer(dao, id, bonus, bonusEarned, bonusPreviousUse, bonusNextUse, product);
				break;
			case SCAN_OFFER:
				offer = new ScanOffer(dao, id, bonus, bonusEarned, bonusPreviousUse, bonusNextUse, product);
				break;
			case CHECK_IN:
				offer = new CheckInOffer(dao, id, bonus, bonusEarned, bonusPreviousUse, bonusNextUse, product);
				break;			
			case WALK_IN:
				offer = new WalkInOffer(dao, id, bonus, bonusEarned, bonusPreviousUse, bonusNextUse, product);
				break;				
			default:
				throw new RuntimeException("Unknown type: " + type);				
		}
		
		dao.addOffer(offer);
		
		return(offer);
	}
	
	void fillStatement(SQLiteStatement statement) {
		statement.bindLong(1, id);
		statement.bindLong(2, getType().serverType);
		statement.bindLong(3, bonusTotal);
		statement.bindLong(4, bonusEarned);
		statement.bindLong(5, bonusPreviousUse);
		statement.bindLong(6, bonusNextUse);
		statement.bindBlob(7, Serializer.serialize(product));
	}
	
	protected final int id;
	
	protected int bonusTotal;
	
	protected int bonusEarned;
	
	protected long bonusNextUse;
	
	protected long bonusPreviousUse;
	
	protected Product product;
	
	/**
	 * Transient, like the icon fields below, so Java serialization leaves it out.
	 */
	protected transient OnBonusChangedListener listener;
	
	protected UserDAO dao;
	
	protected Offer(UserDAO dao, int id, int bonus, int bonuesEarned, long bonusLastUse, long bonusNextUse, Product product) {
		this.dao = dao;
		this.id = id;
		this.bonusTotal = bonus;
		this.bonusEarned = bonuesEarned;
		this.bonusPreviousUse = bonusLastUse;
		this.bonusNextUse = bonusNextUse;
		this.product = product;
	}
	
	public abstract OfferType getType();

	public int getId() {
		return id;
	}
	
	public String getName() {
		return product.getName();
	}
	
	public String getIcon() {
		return product.getIconUrl();
	}
	
	public String getDescription() {
		return product.getDescription();
	}
	
	public String getSummary() {
		return product.getSummary();
	}
	
	public String getDetails() {
		return product.getDetails();
	}
	
	/**
	 * A non-positive total is passed through unchanged, for example BONUS_EMPTY_VALUE. A positive
	 * total is reported as BONUS_USED_VALUE once fully earned: total 50 with earned 50 gives 0,
	 * while earned 20 gives 50.
	 */
	public int getBonus() {
		if (bonusTotal <= 0) {
			return bonusTotal;
		}
		return bonusTotal == bonusEarned ? BONUS_USED_VALUE : bonusTotal;
	}
	
	public int getTotalBonus() {
		return bonusTotal;
	}

	public long getBonusNextUseDate() {
		return bonusNextUse;
	}
	
	public long getBonusLastUserDate() {
		return bonusPreviousUse;
	}
	
	/**
	 * Persists immediately through the DAO; the bonus listener is not called.
	 */
	void setBonusLastUseDate(long date) {
		this.bonusPreviousUse = date;
		dao.resaveOffer(this);
	}
	
	/**
	 * -1 clears both counters, 0 marks the current total as fully earned, and any other value
	 * starts a fresh total with nothing earned, so setBonus(30) gives total 30, earned 0 and
	 * getBonus 30. The new state is saved before the listener runs.
	 */
	void setBonus(int bonus) {
		if (bonus == -1) {
			bonusEarned = bonusTotal = -1;
		} else if (bonus == 0) {
			bonusEarned = bonusTotal;
		} else {
			bonusEarned = 0;
			bonusTotal = bonus;
		}
		dao.resaveOffer(this);
		if (listener != null) {
			listener.onBonusChanged(this);
		}
	}
	
	public OnBonusChangedListener getOnBonusChangedListener() {
		return listener;
	}

	public void setOnBonusChangedListener(OnBonusChangedListener listener) {
		this.listener = listener;
	}
	
	private transient Bitmap icon;
	
	private transient List<OnLogoListener> listeners = new LinkedList<OnLogoListener>();
	
	/**
	 * Prevents a second download from starting while one is running.
	 */
	private transient boolean iconDownloadInProgress;
	
	/**
	 * @return Icon bitmap if it's already loaded. Otherwise null is returned and icon
	 * downloading task is started. After comlete OnLogoListener listeners will be notified.
	 */
	public Bitmap getIconBitmap() {
		// Returns null on the first call and while a load is running. After a failed load icon is
		// still null, so the next call starts a new attempt.
		if (icon == null && !iconDownloadInProgress) {
			iconDownloadInProgress = true;
			for (OnLogoListener listener : listeners) {
				listener.onLogoLoadingStarted();
			}
			// Requests the icon scaled to a 106 dp square.
			Image.load(
					getIcon(),
					DIPConvertor.dptopx(106),
					DIPConvertor.dptopx(106),
					new ImagesCache.OnImageLoadedListener() {

						public void imageLoaded(String url, final Bitmap bmp) {
							icon = bmp;
							iconDownloadInProgress = false;
							for (OnLogoListener listener : listeners) {
								listener.onLogoAvailable(bmp);
							}
						}

						public void imageError(String url, int errorCode) {
							iconDownloadInProgress = false;
							for (OnLogoListener listener : listeners) {
								listener.onLogoUnavailable();
							}
						}
					});
			return null;
		}
		return icon;
	}
	
	/**
	 * A listener that is already present is not added twice.
	 */
	public void addListener(OnLogoListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(OnLogoListener listener) {
		listeners.remove(listener);
	}
	

}
