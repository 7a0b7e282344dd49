package com.tellazo.shoppoints.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.android.maps.GeoPoint;
import com.tellazo.utils.ParseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for representing shop network. To obtain an instance call UserDAO.getShopNetwork()
 * @see UserDAO
 */
public class ShopNetwork extends OffersOwner
{
	/** Network id */
	private String id;
	
	/** Network name */
	private String name;
	
	/** Network icon url */
	private String icon;
	
	/** Title offer */
	private ArrayList<Offer> showcaseOffers = new ArrayList<Offer>();
		
	/** Is network marked as favorite */
	private boolean isFavorite;
	
	
	/**
	 * Private so instances come only from the static factories, each of which registers the new
	 * object with the DAO.
	 */
	private ShopNetwork(UserDAO dao)
	{
		super(dao);
	}
	
	/**
	 * Returns showcasing offers for the network
	 * 
	 * @return a list of the offers
	 */
	public List<Offer> getShowcaseOffers()
	{
		// Returns a copy, so callers cannot change the stored showcase list; empty until terms
		// arrive.
		return new LinkedList<Offer>(showcaseOffers);
	}

	/**
	 * Returns id of the network
	 * 
	 * @return the network id
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Returns owner type
	 * 
	 * @return the owner type
	 */
	@Override
	public OffersOwnerType getType()
	{
		return OffersOwnerType.SHOP_NETWORK;
	}

	/**
	 * Returns name of the network
	 * 
	 * @return the network name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns URL to the network icon
	 * 
	 * @return the icon URL
	 */
	public String getIcon()
	{
		return icon;
	}
	
	/**
	 * This feature isn't supported in shop networks
	 * @return null
	 */
	public String getHint()
	{
		return null;
	}
	
	/**
	 * This feature isn't supported in shop networks
	 * @return null
	 */
	public String getAddress()
	{
		return null;
	}
	
	/**
	 * This feature isn't supported in shop networks
	 * @return null
	 */
	public GeoPoint getCoordinates()
	{
		return null;
	}
	
	/**
	 * This feature isn't supported in shop networks
	 * @return null
	 */
	public Date getLastWalkInDate()
	{
		return null;
	}
	
	/**
	 * Updates showcase offers
	 */
	protected void onOffersListUpdated()
	{
		// Swaps each showcase offer for the instance with the same id in the full offers list, so
		// both lists share one object per offer. Showcase offers with no match keep their old
		// instance.
		for (int i=0; i<showcaseOffers.size(); i++)
		{
			Offer showcaseOffer = showcaseOffers.get(i);
			for (Offer offer: offers)
			{
				// Compares ids with ==; this matches by value only when getId() returns a
				// primitive.
				if (showcaseOffer.getId() == offer.getId())
				{
					// Remove and re-insert at the same index keeps the showcase order and list
					// size unchanged.
					showcaseOffers.remove(i);
					showcaseOffers.add(i, offer);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the ShopNetwork object with given id, creating it if it doesn't exist yet
	 * 
	 * @param dao user dao
	 * @param networkId network id
	 * @return the ShopNetwork object
	 */
	public static ShopNetwork fromId(UserDAO dao, String networkId)
	{
		// Looks in the DAO first so that each id maps to a single shared ShopNetwork instance.
		ShopNetwork network = dao.getShopNetwork(networkId);
		
		if (network == null)
		{
			network = new ShopNetwork(dao);
			network.id = networkId;
			dao.addShopNetwork(network);
		}
		return network;
	}
	
	
	
	/**
	 * Creates or updates ShopNetwork object from JSONObject
	 */
	public static ShopNetwork fromJSONObject(UserDAO dao, JSONObject json)
	{
		try
		{			
			String id;
			// Accepts either "networkId" or "id", preferring "networkId" when both are present.
			if (json.has("networkId"))
			{
				id = ParseUtils.objToStr(json.get("networkId"));
			}
			else if (json.has("id"))
			{
				id = ParseUtils.objToStr(json.get("id"));
			}
			else
			{
				throw new IllegalArgumentException("No networkId or id field in json object");
			}
			
			// An existing network is updated in place, so fields missing from the JSON keep their
			// previous values.
			ShopNetwork network = dao.getShopNetwork(id);
			if (network == null)
			{
				network = new ShopNetwork(dao);
				network.id = id;
				// The network is registered before the remaining fields are parsed, so if parsing
				// fails later a partly filled object stays in the DAO.
				dao.addShopNetwork(network);
			}

			if (json.has("isFavorite"))
			{
				//TODO maybe boolean from string shoud be added to ParseUtils
				network.isFavorite = json.getBoolean("isFavorite");
			}
			
			// A name is required; without "networkName" or "name" the whole parse fails.
			if (json.has("networkName"))
			{
				network.name = ParseUtils.objToStr(json.get("networkName"));
			}
			else if (json.has("name"))
			{
				network.name = ParseUtils.objToStr(json.get("name"));
			}
			else
			{
				throw new IllegalArgumentException("No networkName or name field in json object");
			}
			
			// "icon" is read with get(), which throws when the key is absent, so icon is
			// effectively required too.
			network.icon = ParseUtils.objToStr(json.get("icon"));
			
			// When "terms" is absent or null, the previous showcase list is kept; when present, it
			// is replaced entirely.
			if (!json.isNull("terms"))
			{
				JSONArray offersJson = json.getJSONArray("terms");
				
				network.showcaseOffers = new ArrayList<Offer>();
				for (int i=0; i<offersJson.length(); i++)
				{
					JSONObject offerJson = offersJson.getJSONObject(i);
					Offer offer = Offer.fromJson(dao, null, offerJson);
					network.showcaseOffers.add(offer);			
				}
			}
			
			if (!json.isNull("checkInTerm"))
			{
				JSONObject checkinOfferJson = json.getJSONObject("checkInTerm");	
				network.checkinOffer = (CheckInOffer) Offer.fromJson(dao, Offer.OfferType.CHECK_IN, checkinOfferJson);
			}
			
			// Listeners run after checkinOffer is replaced, so they observe the new value.
			if (network.checkinListeners != null)
			{
				for (OnCheckinBonusListener listener: network.checkinListeners)
				{
					listener.onCheckinBonusChanged();
				}
			}	
			
			return network;
		}
		catch (Exception e)
		{
			// Any failure, including the IllegalArgumentExceptions above, is wrapped so callers
			// see one exception type.
			throw new IllegalArgumentException("Cannot create ShopNetwork from json", e);			
		}							
	}
	
	/**
	 * Creates new ShopNetwork object from cursor
	 */
	static ShopNetwork fromSqliteCursor(UserDAO dao, Cursor sqliteCursor)
	{
		// Column order must match the bind indexes in fillStatement: id, name, icon, showcase ids,
		// offer ids, hasCache, needsUpdate, check-in offer id.
		String id = sqliteCursor.getString(0);
		ShopNetwork network = new ShopNetwork(dao);
		network.id = id;
		// Always creates a new object without checking the DAO first, so an earlier instance with
		// the same id is not reused.
		dao.addShopNetwork(network);
		
		network.name = sqliteCursor.getString(1);
		network.icon = sqliteCursor.getString(2);
		network.showcaseOffers = unpackOffers(dao, sqliteCursor.getString(3));
		network.offers = unpackOffers(dao, sqliteCursor.getString(4));
		network.hasCache = sqliteCursor.getLong(5) > 0;
		network.needsUpdate = sqliteCursor.getLong(6) > 0;
		if (sqliteCursor.isNull(7))
		{
			network.checkinOffer = null;
		}
		else
		{
			int offerId = (int) sqliteCursor.getLong(7);
			// The check-in offer must already be loaded in the DAO, because only its id is stored
			// in this row.
			network.checkinOffer = (CheckInOffer) dao.getOffer(offerId);
		}
		return network;
	}
	
	/**
	 * bindString rejects null, so missing text is stored as an empty string.
	 */
	private String notNull(String str)
	{
		return str == null ? "" : str;
	}
	
	void fillStatement(SQLiteStatement statement)
	{
		statement.bindString(1, id);
		statement.bindString(2, notNull(name));
		statement.bindString(3, notNull(icon));
		statement.bindString(4, packOffersIds(showcaseOffers));
		statement.bindString(5, packOffersIds(offers));
		statement.bindLong(6, hasCache ? 1 : 0);
		statement.bindLong(7, needsUpdate ? 1 : 0);
		if (checkinOffer == null)
		{
			// A null column means no check-in offer, which fromSqliteCursor reads back as null.
			statement.bindNull(8);
		}
		else
		{
			statement.bindLong(8, checkinOffer.getId());
		}
	}
	
	public boolean isFavorite()
	{
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}	
}
