/*
 * Models a single shop: its identity, network, location, beacon ids, offers and points progress. A
 * shop is built either from server JSON or from a SQLite row, and in both cases an existing
 * instance cached in the DAO under the same id is reused and overwritten, so one object per shop
 * id is shared. fillStatement writes the shop to 22 bound parameters, and fromSqliteCursor reads
 * the same fields back from columns 0 to 21 in the same order. Registered listeners are told when
 * the icon loads, when the walk-in bonus changes and when a server refresh succeeds. Shops sort by
 * distance from the device's current location.
 */
package com.tellazo.shoppoints.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.Geo;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.Locator;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.Serializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop extends OffersOwner implements Place, Comparable<Shop> {

	/**
	 * Minimum gap between server refreshes of the extra shop data: 5 * 60 * 1000 = 300000 ms,
	 * which is five minutes.
	 */
	private static final long ADDITIONAL_DATA_UPDATE_INTERAL = 5 * 60 * 1000;
	
	private String hint;
	private String address;
	private List<Integer> beacons = new ArrayList<Integer>( 2 );
	private GeoPoint coordinates;
	private PointsProgress checkingProgress;
	private PointsProgress walkinProgress;
	private PointsProgress scanProgress;
	private int priority;
	
	private ShopNetwork network;
	private String iconURL;
	private Bitmap icon;
	private String id;
	private String name;
	/**
	 * Set while an icon load is pending, so that repeated getIcon calls start only one download.
	 */
	private boolean iconDownloadInProgress;
	
	private String description;
	private String phoneNumber;
	private String site;
	private ArrayList<Offer> showcaseOffers = new ArrayList<Offer>();
	
	/**
	 * Starts at 0, so the first needsAdditionalDataUpdate check always passes.
	 */
	private long lastAdditionalDataUpdate = 0;
	private boolean additionalDataUpdateInProgress;
	
	/**
	 * Looks up the shop in the DAO by "shopId" and registers a new instance before parsing, so
	 * that every later lookup returns the same object. Any parse failure is rethrown as
	 * IllegalArgumentException.
	 */
	static Shop fromJSONObject( UserDAO dao, JSONObject shopJSON )
	{
		try
		{						
			String id = ParseUtils.objToStr( shopJSON.get( "shopId" ) );
			Shop shop = dao.getShop( id );
			if ( shop == null )
			{
				shop = new Shop( dao );
				shop.id = id;
				dao.addShop( shop );
			}
						
			shop.parseJson( dao, shopJSON );
			
			return shop;
		}
		catch( Exception e )
		{
			throw new IllegalArgumentException( "Cannot create Shop from json", e );
		}
	}
	
	private Shop( UserDAO dao )
	{
		super( dao );
	}
	
	/**
	 * Fields guarded by has() or isNull() keep their previous value when the key is absent, so a
	 * partial JSON object updates only what it carries. Beacons and the three progress objects are
	 * always rebuilt.
	 */
	private void parseJson( UserDAO dao, JSONObject shopJSON ) throws JSONException
	{
		network = ShopNetwork.fromId( dao, ParseUtils.objToStr( shopJSON.get( "networkId" ) ) );
		if (network != null) {
			// The favourite flag is stored on the shared network object, not on the shop.
			network.setFavorite( ParseUtils.objToBoolean( shopJSON.get( "isFavorite" ) ) );
		}
		name = ParseUtils.objToStr( shopJSON.get( "name" ) );
		if ( shopJSON.has( "hint" ) )
			hint = ParseUtils.objToStr( shopJSON.get( "hint" ) );
		iconURL = ParseUtils.objToStr( shopJSON.get( "icon" ) );
		address = ParseUtils.objToStr( shopJSON.get( "address" ) );
		
		beacons.clear();
		if (!shopJSON.isNull( "beacons" ))
		{
			JSONArray beaconsJson = shopJSON.getJSONArray( "beacons" );
			for ( int i = 0; i < beaconsJson.length(); i++ )
			{
				beacons.add( ParseUtils.objToInt( beaconsJson.get( i ) ) );
			}
		}
		
		double latitude = ParseUtils.objToDouble( shopJSON.get( "lat" ) );
		double longitude = ParseUtils.objToDouble( shopJSON.get( "lng" ) );
		// Coordinates are stored as integer micro-degrees; for example, latitude 55.75 becomes
		// 55750000. Invalid input leaves the previous coordinates in place.
		if ( Geo.isCoordinateValid( latitude, longitude ) )
			coordinates = new GeoPoint( (int)( latitude * 1e6 ), (int)( longitude * 1e6 ) );
		
		if ( !shopJSON.isNull( "checkInTerm" ) )
		{
			checkinOffer = (CheckInOffer) Offer.fromJson( dao, Offer.OfferType.CHECK_IN, shopJSON.getJSONObject( "checkInTerm" ) );
		}
		
		if ( !shopJSON.isNull( "walkInTerm" ) )
		{
			walkinOffer = (WalkInOffer) Offer.fromJson( dao, Offer.OfferType.WALK_IN, shopJSON.getJSONObject( "walkInTerm" ) );
		}
		
		if ( !shopJSON.isNull( "priority" ) )
			priority = ParseUtils.objToInt( shopJSON.get( "priority" ) );
		
		// A missing progress object becomes an empty PointsProgress, so the point sums below never
		// see null after a JSON parse.
		if ( shopJSON.isNull( "checkIn" ) )
		{
			checkingProgress = new PointsProgress();
		}
		else
		{
			checkingProgress = new PointsProgress( shopJSON.getJSONObject( "checkIn" ) );
		}
		
		if ( shopJSON.isNull( "walkIn" ) )
		{
			walkinProgress = new PointsProgress();
		}
		else
		{
			JSONObject json = shopJSON.getJSONObject( "walkIn" );
			walkinProgress =  new PointsProgress( json );
			
			// This block runs after "walkInTerm", so a walk-in offer built from "termId" here
			// replaces one built from "walkInTerm".
			if ( !json.isNull( "termId" ) )
			{
				long prevUseDate = 0;
				if (json.has( "prevUseDate" ))
					prevUseDate = ParseUtils.objToDate( json.getString( "prevUseDate" ) );
				long nextUseDate = 0;
				if (json.has( "nextUseDate" ))
					nextUseDate = ParseUtils.objToDate( json.getString( "nextUseDate" ) );
				
				walkinOffer = new WalkInOffer( dao, json.getInt( "termId" ), json.getInt( "total" ), 
						json.getInt( "earned" ), prevUseDate, nextUseDate, null );
			} 
		}
		
		if ( shopJSON.isNull( "scanOffer" ) )
		{
			scanProgress = new PointsProgress();
		}
		else
		{
			scanProgress = new PointsProgress( shopJSON.getJSONObject( "scanOffer" ) );
		}
		
		// Check-in listeners are notified only after the check-in offer and progress have been
		// replaced.
		if ( checkinListeners != null )
		{
			for ( OnCheckinBonusListener listener : checkinListeners )
				listener.onCheckinBonusChanged();
		}
		
		if ( shopJSON.has( "description" ) )
			description = ParseUtils.objToStr( shopJSON.get( "description" ) );
		if ( shopJSON.has( "phoneNumber" ) )
			phoneNumber = ParseUtils.objToStr( shopJSON.get( "phoneNumber" ) );
		if ( shopJSON.has( "site" ) )
			site = ParseUtils.objToStr( shopJSON.get( "site" ) );
		
		// Showcase offers are replaced only when "offers" is present; a non-empty list is passed
		// to the DAO to be saved again.
		if ( shopJSON.has( "offers" ) )
		{
			JSONArray offersJSON = shopJSON.getJSONArray( "offers" );
			showcaseOffers = new ArrayList<Offer>();
			for ( int j = 0; j < offersJSON.length(); j++ )
			{
				JSONObject jsonOffer = offersJSON.getJSONObject( j );
				Offer offer = Offer.fromJson( dao, null, jsonOffer );
				showcaseOffers.add( offer );
			}
			
			if ( showcaseOffers.size() > 0 )
				dao.resaveOffers( showcaseOffers );
		}
		
	}
	
	/**
	 * Column i of the cursor holds the value that fillStatement binds at index i + 1. Unlike
	 * parseJson, a NULL progress column leaves that progress null rather than empty.
	 */
	static Shop fromSqliteCursor( UserDAO dao, Cursor cursor )
	{
		String id = cursor.getString( 0 );
		Shop shop = dao.getShop( id );
		if ( shop == null )
		{
			shop = new Shop( dao );
			shop.id = id;
			dao.addShop( shop );
		}
		
		if ( cursor.isNull( 1 ) )
		{
			shop.network = null;
		}
		else
		{
			String networkId = cursor.getString( 1 ); 
			shop.network = dao.getShopNetwork( networkId );
		}
		shop.name = cursor.getString( 2 );
		shop.hint = cursor.getString( 3 );		
		shop.iconURL = cursor.getString( 4 );
		shop.address = cursor.getString( 5 );
		
		
		String beaconsStr = cursor.getString( 6 );
		// An empty beacon string yields no beacons. As in parseJson, the list is cleared first.
		shop.beacons.clear();
		// Reverses the comma join done in fillStatement; for example, "3,7" gives beacons 3 and 7.
		for ( String b :  beaconsStr.split( "," ) )
		{
			if ( !TextUtils.isEmpty( b ) )
				shop.beacons.add( Integer.valueOf( b ) );
		}
		
		// The stored E6 values are wrapped as they are; a shop saved without coordinates comes
		// back as (0, 0), which hasValidLocation rejects.
		int latitude = (int) cursor.getLong( 7 );
		int longitude = (int) cursor.getLong( 8 );
		shop.coordinates = new GeoPoint( latitude, longitude );
		
		if ( cursor.isNull( 9 ) )
		{
			shop.checkinOffer = null;
		} else
		{
			int checkinId = (int) cursor.getLong( 9 );			
			// Offers are resolved through the DAO by id, so they need to be loaded there before
			// shops are read.
			shop.checkinOffer = (CheckInOffer) dao.getOffer( checkinId );
		}
		
		if ( cursor.isNull( 10 ) )
		{
			shop.walkinOffer = null;
		} else
		{
			int walkinId = (int) cursor.getLong( 10 );			
			shop.walkinOffer = (WalkInOffer) dao.getOffer( walkinId );
		}
		
		shop.offers = unpackOffers( dao, cursor.getString( 11 ) );
		shop.hasCache = cursor.getLong( 12 ) > 0;
		shop.needsUpdate = cursor.getLong( 13 ) > 0;
		
		shop.priority = cursor.getInt( 14 );
		
		if ( cursor.isNull( 15 ) )
		{
			shop.checkingProgress = null;
		} else
		{
			shop.checkingProgress = (PointsProgress) Serializer.deserialize( cursor.getBlob( 15 ) );
		}
		
		if ( cursor.isNull( 16 ) )
		{
			shop.walkinProgress = null;
		} else
		{
			shop.walkinProgress = (PointsProgress) Serializer.deserialize( cursor.getBlob( 16 ) );
		}
		
		if ( cursor.isNull( 17 ) )
		{
			shop.scanProgress = null;
		} else
		{
			shop.scanProgress = (PointsProgress) Serializer.deserialize( cursor.getBlob( 17 ) );
		}
		
		if ( cursor.isNull( 18 ) )
			shop.description = null;
		else
			shop.description = cursor.getString( 18 );
		
		if ( cursor.isNull( 19 ) )
			shop.phoneNumber = null;
		else
			shop.phoneNumber = cursor.getString( 19 );
		
		if ( cursor.isNull( 20 ) )
			shop.site = null;
		else
			shop.site = cursor.getString( 20 );
		
		if ( cursor.isNull( 21 ) )
			shop.showcaseOffers = new ArrayList<Offer>();
		else			
			shop.showcaseOffers = unpackOffers( dao, cursor.getString( 21 ) );
		
		
		return shop;
	}
	
	/**
	 * Turns null into an empty string for columns bound with bindString, so a null hint, icon URL
	 * or address is read back as "" instead of null.
	 */
	private static String notNull( String str )
	{
		return str == null ? "" : str;
	}
	
	void fillStatement( SQLiteStatement statement )
	{
		statement.bindString( 1, id );
		if (getNetwork() == null)
			statement.bindNull( 2 );
		else 
			statement.bindString( 2, getNetwork().getId() );
		statement.bindString( 3, name );
		statement.bindString( 4, notNull(hint) );
		statement.bindString( 5, notNull(iconURL) );
		statement.bindString( 6, notNull(address) );
				
		// Joins beacon ids with commas and no spaces; for example, [3, 7] becomes "3,7", and an
		// empty list gives "".
		StringBuilder beaconsBuilder = new StringBuilder();
		for ( Integer beacon : beacons )
		{
			if ( beaconsBuilder.length() > 0 )
				beaconsBuilder.append( ',' );
			beaconsBuilder.append( beacon );
		}
		
		statement.bindString( 7, beaconsBuilder.toString() );
		
		// Without coordinates, 0 is stored for both latitude and longitude, the value
		// hasValidLocation treats as having no location.
		if ( coordinates != null )
		{
			statement.bindLong( 8, coordinates.getLatitudeE6() );
			statement.bindLong( 9, coordinates.getLongitudeE6() );
		}
		else
		{
			statement.bindLong( 8, 0 );
			statement.bindLong( 9, 0 );
		}				
		
		if ( checkinOffer == null )
			statement.bindNull( 10 );
		else 
			statement.bindLong( 10, checkinOffer.getId() );
		if ( walkinOffer == null )
			statement.bindNull( 11 );
		else 
			statement.bindLong( 11, walkinOffer.getId() );
				
		if ( offers == null )
			statement.bindNull( 12 );
		else
			statement.bindString( 12, packOffersIds( offers ) );
		
		statement.bindLong( 13, hasCache ? 1 : 0 );
		statement.bindLong( 14, needsUpdate ? 1 : 0 );
		
		statement.bindLong( 15, priority );
		
		if ( checkingProgress == null )
			statement.bindNull( 16 );
		else 
			statement.bindBlob( 16, Serializer.serialize( checkingProgress ) );
		if ( walkinProgress == null )
			statement.bindNull( 17 );
		else 
			statement.bindBlob( 17, Serializer.serialize( walkinProgress ) );
		if ( scanProgress == null )
			statement.bindNull( 18 );
		else 
			statement.bindBlob( 18, Serializer.serialize( scanProgress ) );
		
		if ( description == null )
			statement.bindNull( 19 );
		else 
			statement.bindString( 19, description );
		if ( phoneNumber == null )
			statement.bindNull( 20 );
		else 
			statement.bindString( 20, phoneNumber );
		if ( site == null )
			statement.bindNull( 21 );
		else 
			statement.bindString( 21, site );
		if ( showcaseOffers == null )
			statement.bindNull( 22 );
		else 
			statement.bindString( 22, packOffersIds( showcaseOffers ) );
	}
	
	@Override
	public boolean hasValidLocation()
	{
		// A zero in either component counts as no location, so a point exactly on the equator or
		// the prime meridian is treated as invalid too.
		return coordinates != null && coordinates.getLatitudeE6() != 0 && coordinates.getLongitudeE6() != 0;
	}
	
	public boolean hasBeacon( int beaconId )
	{
		for ( Integer b : beacons )
		{
			if ( b.intValue() == beaconId )
				return true;
		}
		
		return false;
	}
	
	public List<Integer> getBeacons()
	{
		return new ArrayList<Integer>( beacons );
	}
	
	/**
	 * Shops without a valid location get Double.MAX_VALUE, so they sort after every located shop.
	 */
	public double distanceFromCurrentLocation()
	{
		if ( !hasValidLocation() )
			return Double.MAX_VALUE;

		Location currentLocation = Locator.getInstance().getCurrentLocation();
		return Geo.distance( Geo.e6ToDbl( coordinates.getLatitudeE6() ), Geo.e6ToDbl( coordinates.getLongitudeE6() ), 
				currentLocation.getLatitude(), currentLocation.getLongitude() );
	}
	
	@Override
	public int compareTo( Shop another )
	{
		// Sorts ascending by distance. The distance is recomputed on each comparison from the
		// current location, so the order can change between sorts as the device moves.
		return Double.compare( distanceFromCurrentLocation(), another.distanceFromCurrentLocation() );
	}
	
	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public OffersOwnerType getType()
	{
		return OffersOwnerType.SHOP;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getHint()
	{
		return hint;
	}
	
	@Override
	public String getIconUrl()
	{
		return iconURL;
	}	
	
	@Override
	public PointsProgress getCheckingProgress()
	{
		return checkingProgress;
	}
	
	@Override
	public PointsProgress getWalkinProgress()
	{
		return walkinProgress;
	}
	
	@Override
	public PointsProgress getScanProgress()
	{
		return scanProgress;
	}
	
	/**
	 * Loads the icon lazily: the first call starts a download sized 60 by 48 dp and returns null,
	 * and calls made while it is pending also return null. After an error the flag is cleared, so
	 * the next call retries the download.
	 */
	public Bitmap getIcon()
	{
		if ( icon == null && !iconDownloadInProgress )
		{
			iconDownloadInProgress = true;
			
			Image.load( iconURL, DIPConvertor.dptopx( 60 ), 
					DIPConvertor.dptopx( 48 ), new ImagesCache.OnImageLoadedListener() {
				
				@Override
				public void imageLoaded( String url, Bitmap image )
				{
					// The cached bitmap is stored before listeners are notified, so getIcon
					// returns it from inside onLogoAvailable.
					icon = image;
					iconDownloadInProgress = false;
					
					for ( OnShopChangedListener listener : listeners )
						listener.onLogoAvailable();
					
				}
				
				@Override
				public void imageError( String url, int code )
				{
					iconDownloadInProgress = false;
				}
			} );
			
			return null;
		}
		
		return icon;	
	}
	
	@Override
	public String getAddress()
	{
		return address;
	}	

	@Override
	public GeoPoint getCoordinates() {
		return coordinates;
	}
	
	public int getWalkInBonus()
	{
		// Returns -1 as a sentinel when the shop has no walk-in offer.
		return walkinOffer == null ? -1 : walkinOffer.getBonus();
	}
	
	/**
	 * Needs walkinOffer to be set; the new bonus is stored on the offer, and then listeners are
	 * notified.
	 */
	void setWalkInBonus(int walkInBonus) {
		walkinOffer.setBonus( walkInBonus );
		
		for ( OnShopChangedListener listener : listeners )
			listener.onWalkingBonuxChanged();
	}

	@Override
	public Date getLastWalkInDate() {
		// Wraps the offer's stored millisecond timestamp in a Date, and returns null when there is
		// no walk-in offer.
		return walkinOffer == null ? null : new Date( walkinOffer.getBonusLastUserDate() );
	}
	
	void setLastWalkInDate( Date lastWalkinDate ) {
		walkinOffer.setBonusLastUseDate( lastWalkinDate.getTime() );
	}	

	public boolean hasScanOffers()
	{
		// True only while scan progress still has remaining points above zero.
		return scanProgress.getRemaining() > 0;
	}
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public int getTotalAvailablePoints()
	{
		// Adds the totals of the three progress kinds; for example, scan 10, check-in 5 and
		// walk-in 20 give 35.
		return scanProgress.getTotal() + checkingProgress.getTotal() + walkinProgress.getTotal();
	}
	
	@Override
	public int getEarnedPoints()
	{
		return scanProgress.getEarned() + checkingProgress.getEarned() + walkinProgress.getEarned();
	}
	
	@Override
	public int getRemainingPoints()
	{
		return scanProgress.getRemaining() + checkingProgress.getRemaining() + walkinProgress.getRemaining();
	}

	public ShopNetwork getNetwork() {
		return network;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getPhoneNumber()
	{
		return phoneNumber;
	}
	
	public String getSite()
	{
		return site;
	}

	public List<Offer> getShowcaseOffers()
	{
		return Collections.unmodifiableList( showcaseOffers );
	}
		
	public boolean needsAdditionalDataUpdate()
	{
		// True only when no refresh is running and more than five minutes have passed since the
		// last successful one.
		return !additionalDataUpdateInProgress && System.currentTimeMillis() - lastAdditionalDataUpdate > 
			ADDITIONAL_DATA_UPDATE_INTERAL;
	}
	
	/**
	 * Asks the server for this shop's full JSON, using the DAO owner and the shop id, and merges
	 * the reply through parseJson. The in-progress flag blocks overlapping requests and is cleared
	 * on success and on failure.
	 */
	public void updateAdditionalData()
	{		
		if ( additionalDataUpdateInProgress )
			return;
		
		additionalDataUpdateInProgress = true;
		
		Server.getInstance().getShop( new Server.ServerListener() {
			
			@Override
			public void onOperationFailed( Consts.Error error, String errorDescription )
			{
				additionalDataUpdateInProgress = false;
			}
			
			@Override
			public void onOperationComplete( Object result )
			{
				additionalDataUpdateInProgress = false;
				try
				{
					parseJson( dao, (JSONObject)result );
					// The timestamp is recorded only after a successful parse, so a failed parse
					// leaves the shop due for another refresh.
					lastAdditionalDataUpdate = System.currentTimeMillis();
					
					for ( OnShopChangedListener listener : listeners )
						listener.onInfoChanged();
				} catch ( JSONException e )
				{				
				}
			}
		}, dao.getOwner(), id );
	}
	
	private List<OnShopChangedListener> listeners = new LinkedList<Shop.OnShopChangedListener>();
	
	/**
	 * Ignores a listener that is already registered, so each listener is notified at most once per
	 * event.
	 */
	public void addOnShopChangedListener( OnShopChangedListener listener )
	{
		if ( !listeners.contains( listener ) )
			listeners.add( listener );
	}
	
	public void removeOnShopChangedListener( OnShopChangedListener listener )
	{
		listeners.remove( listener );
	}
	
	/**
	 * Callbacks for shop changes: the walk-in bonus was updated, the icon finished loading, or a
	 * server refresh was merged.
	 */
	public interface OnShopChangedListener {
		public void onWalkingBonuxChanged();
		public void onLogoAvailable();
		public void onInfoChanged();
	}
}
