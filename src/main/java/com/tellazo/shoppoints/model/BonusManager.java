/*
 * Credits bonus points (check-in, scan, walk-in, special) to the current user locally at once,
 * then saves each award and reports it to the server, retrying until the server gives an answer it
 * acts on. Each award method credits points and clears the local bonus on the calling thread. It
 * then writes a serialized record to a small SQLite table on a single background executor, and
 * posts back to the main looper to add the record to the in-memory list and send it. Server
 * success or one of the listed rejection errors removes the record from both list and table; any
 * other failure leaves it queued for the next pass. A pass runs on a 15-minute main-looper timer
 * or when connectivity returns, and a per-record in-flight flag keeps a record from being sent
 * twice at once.
 */
package com.tellazo.shoppoints.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.Messenger.MessageBuilder;
import com.tellazo.shoppoints.model.OffersOwner.OffersOwnerType;
import com.tellazo.shoppoints.model.server.Consts.Error;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.model.server.Server.ServerListener;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Locator;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.Serializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Enum singleton: the constructor runs once, on first access to INSTANCE, and starts loading,
 * listening and the resend timer from there.
 */
public enum BonusManager implements InternetConnection.OnConnectionStatusChanged {
	
	INSTANCE;
	
	/**
	 * Callbacks used only by scanOnce, which reports its single request here instead of queueing
	 * it.
	 */
	public interface ScanOnceRequestListener {
		void onScanOnceComplete(int bonus);
		void onScanOnceFailed(Error error, String message);
	}
	
	/**
	 * 15 * 60 * 1000 = 900,000 ms, the period between resend passes.
	 */
	private static final int FIFTEEN_MINUTS = 15 * 60 * 1000;

	public static BonusManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Inserts go through databaseExecutor, while deletes run on whatever thread calls removeBonus;
	 * the helper's methods are synchronized.
	 */
	private Database database;
	/**
	 * A single thread runs inserts in the order awards were made and keeps disk writes off the
	 * main thread.
	 */
	private Executor databaseExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Records not yet settled with the server. It is added to from main-looper posts and shrunk
	 * from server callbacks, so every loop over it works on a copy.
	 */
	private List<PendingBonus> bonuses = new LinkedList<PendingBonus>();
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reschedules itself whether or not a connection exists, so the 15-minute cycle keeps running
	 * while offline and only the send is skipped.
	 */
	private Runnable resendRunnable = new Runnable() {
		@Override
		public void run() {
			if (InternetConnection.isConnectionActive(SPApplication.getInstance())) {
				sendAllPendingBonuses();
			}
			handler.postDelayed(resendRunnable, FIFTEEN_MINUTS);
		}
	};
	
	/**
	 * Loads saved records synchronously on the constructing thread. Posting the runnable rather
	 * than calling it makes the first pass run once the main looper is free. Records read from
	 * disk start with sendingInProgress false because that field is transient.
	 */
	BonusManager() {
		Log.i("Bonus manager init");
		InternetConnection.addOnConnectionStatusChanged(this);
		database = new Database();
		bonuses.addAll(database.getBonuses());
		handler.post(resendRunnable);
	}
	
	@Override
	public void onConnectionStatusChanged(boolean internetAvailable) {
		if (internetAvailable) {
			sendAllPendingBonuses();
		}
	}
	
	/**
	 * Rejects an entity with no check-in offer, or with bonus 0 or -1, the values the failure
	 * handlers set for an already-used and a denied bonus. Example: bonus 50 adds 50 to the user,
	 * zeroes the entity's bonus so a repeat call fails this check, adds 50 to a shop's check-in
	 * progress and queues a record of 50.
	 */
	public void checkIn(final OffersOwner entity) {
		if (entity.getCheckinOffer() == null ||
			entity.getCheckInBonus() == 0 ||
			entity.getCheckInBonus() == -1) {
			throw new RuntimeException("Cannot checkin term " + entity.getCheckinOffer().getId() + ", wrong bonus " + entity.getCheckInBonus());
		}
		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		currentUser.addPoints(entity.getCheckInBonus());
		// Read before the next line zeroes it, since both the progress and the record need the
		// original amount.
		final int checkinAmount = entity.getCheckInBonus();
		entity.setCheckInBonus(0);
		if (entity instanceof Shop){
			Shop shop = (Shop)entity;
			shop.getCheckingProgress().earn(checkinAmount);
		}
		final CheckinBonus checkin = new CheckinBonus(
			currentUser.getUserId(),
			entity.getCheckinOffer().getId(),
			entity.getType(),
			entity.getId(),
			checkinAmount
		);
		// The insert comes first and the list add is posted only after it. Every listed record
		// therefore already has its row id, which removeBonus needs because deleteBonus throws
		// unless exactly one row matches.
		databaseExecutor.execute(new Runnable() {
			public void run() {
				database.addBonus(checkin);
				handler.post(new Runnable() {
					@Override
					public void run() {
						bonuses.add(checkin);
						sendCheckin(checkin);
					}
				});
			}
		});
	}
	
	/**
	 * Same flow as checkIn for a scan offer. The next scan date is also reset to 0 until a server
	 * reply supplies nextUseDate.
	 */
	public void scan(final ScanOffer offer, final OffersOwner owner, final String code) {
		if (offer.getBonus() == -1 ||
			offer.getBonus() == 0) {
			throw new RuntimeException("Cannot use scan offer " + offer.getId() + ", wrong bonus " + offer.getBonus());
		}
		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		currentUser.addPoints(offer.getBonus());
		final int bonusAmount = offer.getBonus();
		offer.setBonus(0);
		offer.setNextScanDate(0);
		if (owner instanceof Shop){
			Shop shop = (Shop)owner;
			shop.getScanProgress().earn(bonusAmount);
		}
		// With no location fix, both coordinates are recorded as 0.
		final Location currentLocation = Locator.getInstance().getCurrentLocation();
		final double lat = currentLocation == null ? 0 : currentLocation.getLatitude();
		final double lon = currentLocation == null ? 0 : currentLocation.getLongitude();
		final ScanBonus scan = new ScanBonus(
			currentUser.getUserId(),
			offer.getId(),
			owner.getType(),
			owner.getId(),
			lat,
			lon,
			code,
			bonusAmount
		);
		databaseExecutor.execute(new Runnable() {
			public void run() {
				database.addBonus(scan);
				handler.post(new Runnable() {
					@Override
					public void run() {
						bonuses.add(scan);
						sendScan(scan);
					}
				});
			}
		});
	}

    /**
     * Sends one scan request directly, with no record, database row or retry. The offer's bonus is
     * cleared and the user's points set only after the server answers, taking totalPoints from the
     * reply. It passes true where sendScan passes false for the same argument. The precondition
     * matches scan, and listener may be null.
     */
    public void scanOnce(final ScanOffer offer, final OffersOwner offerOwner, final String code, final ScanOnceRequestListener listener) {
        if (offer.getBonus() == -1 || offer.getBonus() == 0) {
            throw new RuntimeException("Cannot use scan offer " + offer.getId() + ", wrong bonus " + offer.getBonus());
        }
        final User currentUser = AuthorizationManager.getInstance().getCurrentUser();

        final Location currentLocation = Locator.getInstance().getCurrentLocation();
        final double lat = currentLocation == null ? 0 : currentLocation.getLatitude();
        final double lon = currentLocation == null ? 0 : currentLocation.getLongitude();

        Server.getInstance().sendScan(new Server.ServerListener() {
            @Override
            public void onOperationFailed(Error error, String errorDescription) {
                if (listener != null) { listener.onScanOnceFailed(error, errorDescription); }
            }

            @Override
            public void onOperationComplete(Object json) {

                try {
                    JSONObject obj = (JSONObject)json;
                    int recievedBonus = ParseUtils.objToInt(obj.get("receivedBonus"));
                    int totalPoints = ParseUtils.objToInt(obj.get("totalPoints"));

                    offer.setBonus(0);
                    currentUser.getDAO().resaveOffersOwner(offerOwner);
                    currentUser.setPoints(totalPoints);

                    if (offerOwner instanceof Shop) {
                        Shop shop = (Shop)offerOwner;
                        shop.getScanProgress().earn(recievedBonus);
                    }

                    AuthorizationManager.getInstance().saveUser(currentUser);

                    if (listener != null) { listener.onScanOnceComplete(recievedBonus); }

                } catch (Exception e) {
                    // Any exception inside the try, including a bad cast, a missing key or one
                    // thrown by the listener's success callback, is reported to the listener as
                    // INVALID_RESPONSE.
                    onOperationFailed(Error.INVALID_RESPONSE, null);
                }
            }
        }, currentUser, offer.getId(), offerOwner.getType(), offerOwner.getId(), code, true, lat, lon);
    }

	/**
	 * Unlike checkIn and scan, this throws IllegalStateException when no user is logged in. It
	 * also stamps the shop's last walk-in time with the current time, and stores authCode in the
	 * record's authToken field.
	 */
	public void walkIn(int beaconId, final Shop shop, final int authCode) {
		if (shop.getWalkInBonus() == 0 ||
			shop.getWalkInBonus() == -1) {
			throw new RuntimeException("Cannot walkin into shop " + shop.getId() + ", wrong bonus " + shop.getWalkInBonus());
		}
		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			throw new IllegalStateException();
		}
		final Location currentLocation = Locator.getInstance().getCurrentLocation();
		final double lat = currentLocation == null ? 0 : currentLocation.getLatitude();
		final double lon = currentLocation == null ? 0 : currentLocation.getLongitude();
		currentUser.addPoints(shop.getWalkInBonus());
		final int walkinBonus = shop.getWalkInBonus();
		shop.setWalkInBonus(0);
		shop.setLastWalkInDate(new Date());
		shop.getWalkinProgress().earn(walkinBonus);
		final WalkinBonus walkin = new WalkinBonus(
			lat,
			lon,
			shop.getWalkinOffer().getId(),
			currentUser.getUserId(),
			shop.getId(),
			beaconId,
			authCode,
			walkinBonus
		);
		databaseExecutor.execute(new Runnable() {
			public void run() {
				database.addBonus(walkin);
				handler.post(new Runnable() {
					@Override
					public void run() {
						bonuses.add(walkin);
						sendWalkin(walkin);
					}
				});
			}
		});
	}
	
	/**
	 * The bonus argument is not checked and is added as given. The queued record holds only the
	 * type and user id.
	 */
	public void useSpecialBonus(SpecialBonusType type, int bonus) {
		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			throw new IllegalStateException();
		}
		currentUser.addPoints(bonus);
		final SpecialBonus specialBonus = new SpecialBonus(type, currentUser.getUserId());
		databaseExecutor.execute(new Runnable() {
			public void run() {
				database.addBonus(specialBonus);
				handler.post(new Runnable() {
					@Override
					public void run() {
						bonuses.add(specialBonus);
						sendSpecial(specialBonus);
					}
				});
			}
		});
	}
	
	/**
	 * Dispatches each queued record to its type's send method; each of those returns at once if
	 * that record is already in flight.
	 */
	private void sendAllPendingBonuses() {
		 // Iterate over a copy: sending may remove bonuses from the list
		 for (PendingBonus bonus : new ArrayList<PendingBonus>(bonuses)) {
			 if (bonus instanceof CheckinBonus) {
				 sendCheckin((CheckinBonus)bonus);
			 } else if (bonus instanceof ScanBonus) {
				 sendScan((ScanBonus)bonus);
			 } else if (bonus instanceof WalkinBonus) {
				 sendWalkin((WalkinBonus)bonus);
			 } else if (bonus instanceof SpecialBonus) {
				 sendSpecial((SpecialBonus)bonus);
			 }
		 }
	}

	/**
	 * Records made for a different user, or when nobody is logged in, are dropped from list and
	 * table without sending. The flag is set before the request and cleared first thing in both
	 * callbacks.
	 */
	private void sendCheckin(final CheckinBonus checkin) {
		if (checkin.sendingInProgress) {
			return;
		}
		final User user = AuthorizationManager.getInstance().getCurrentUser();
		if (user == null || !user.getUserId().equals(checkin.userId)) {
			removeBonus(checkin);
			return;
		}
		checkin.sendingInProgress = true;
		Server.getInstance().checkIn(new ServerListener() {
			@Override
			public void onOperationFailed(Error error, String errorDescription) {
				// BONUS_ALREADY_USED sets the offer's bonus to 0 and BONUS_IS_DENIED sets it to
				// -1. Both show an alert, refresh the profile and drop the record. Any other
				// error, INVALID_RESPONSE included, keeps the record queued for the next pass.
				checkin.sendingInProgress = false;
				boolean checkinRejected = false;
				CheckInOffer offer = (CheckInOffer) user.getDAO().getOffer(checkin.offerId);
				if (error == Error.BONUS_ALREADY_USED) {
					if (offer != null) {
						offer.setBonus(0);
				    }
					checkinRejected = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_ALREADY_USED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.BONUS_IS_DENIED) {
					if (offer != null) {
						offer.setBonus(-1);
					}
					checkinRejected = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_DENIED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				}
				if (checkinRejected) {
					user.refreshProfile(null);
					removeBonus(checkin);
				}
			}
			
			@Override
			public void onOperationComplete(Object json) {
				// The server's totalPoints replaces the locally credited total, and the remaining
				// check-in count is saved with the user. When that count reaches 0, an alert is
				// posted.
				checkin.sendingInProgress = false;

				try {
					JSONObject obj = (JSONObject)json;
					int recievedBonus = ParseUtils.objToInt(obj.get("receivedBonus"));
					int totalPoints = ParseUtils.objToInt(obj.get("totalPoints"));
					int remaining = ParseUtils.objToInt(obj.get("remaining"));

					user.setPoints(totalPoints);
					user.setRemainingCheckinsCount(remaining);
					AuthorizationManager.getInstance().saveUser(user);
					if (remaining == 0) {
	                  MessageBuilder builder = new MessageBuilder();
	                    builder.setTitle(null)
	                    .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_CHECKIN_COUNT_REACHED))
	                    .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
	                    .setIcon(Icon.EXCLAMATION_VERTICAL);
	                  Messenger.getInstance().postMessage(builder.create());
	                }
					removeBonus(checkin);
				} catch (Exception e) {
					// A malformed reply goes through the failure path as INVALID_RESPONSE. That
					// matches no rejection branch, so the record stays queued and is sent again.
					onOperationFailed(Error.INVALID_RESPONSE, null);
				}
			}
		}, user, checkin.offerId, checkin.ownerType, checkin.ownerId);
	}
	
	/**
	 * Same send flow as sendCheckin, with more rejection errors and a way to give the bonus back.
	 */
	private void sendScan(final ScanBonus scan) {
		if (scan.sendingInProgress) {
			return;
		}
		final User user = AuthorizationManager.getInstance().getCurrentUser();
		if (user == null || !user.getUserId().equals(scan.userId)) {
			removeBonus(scan);
			return;
		}
		scan.sendingInProgress = true;
		Server.getInstance().sendScan(new ServerListener() {
			@Override
			public void onOperationFailed(Error error, String errorDescription) {
				// Denied sets the offer to -1 and already-used sets it to 0. WRONG_CODE,
				// SCAN_REQUIRES_WALKIN and SCAN_TOO_FAR_FROM_SHOP also mark the bonus for return.
				// All five show an alert and drop the record.
				scan.sendingInProgress = false;
				boolean scanRejected = false;
				boolean shouldReturnPoints = false;
				
				ScanOffer offer = (ScanOffer) user.getDAO().getOffer(scan.offerId);
				if (error == Error.BONUS_IS_DENIED) {
					if (offer != null) {
						offer.setBonus(-1);
					}
					scanRejected = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_DENIED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.BONUS_ALREADY_USED) {
					scanRejected = true;
					if (offer != null) {
						offer.setBonus(0);
					}
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_ALREADY_USED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.WRONG_CODE) {
					scanRejected = true;
					shouldReturnPoints = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_SCAN_WRONG_CODE))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.SCAN_REQUIRES_WALKIN) {
					scanRejected = true;
					shouldReturnPoints = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_SCAN_REQUIRES_WALKIN))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.SCAN_TOO_FAR_FROM_SHOP) {
					scanRejected = true;
					shouldReturnPoints = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_SCAN_TOO_FAR))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				}
				// Restores the offer so the scan can be tried again, but only when the offer is
				// still found. Example: a 30-point scan rejected with WRONG_CODE sets the offer's
				// bonus back to 30, and for a shop owner calls undoEarn(30) on its scan progress.
				// The user's total is left to the profile refresh below.
				if (shouldReturnPoints) {
					if (offer != null) {
						offer.setBonus(scan.bonusAmount);
						
						// Reads the current user again here, and the shop is looked up only when
						// the owner type is SHOP.
						User user = AuthorizationManager.getInstance().getCurrentUser();
						if (user != null &&
							scan.ownerType == OffersOwnerType.SHOP) {
							Shop shop = user.getDAO().getShop(scan.ownerId);
							if (shop != null){
								shop.getScanProgress().undoEarn(scan.bonusAmount);
							}
						}
					}	
				}
				if (scanRejected) {
					user.refreshProfile(null);
					removeBonus(scan);
				}
			}
			
			@Override
			public void onOperationComplete(Object json) {
				// Logged before parsing, so the event is recorded even if the reply turns out
				// malformed.
				EventLogger.logResponse(EventLogger.Event.SCAN_PRODUCT_SUCCESS, Integer.toString(scan.offerId));

				scan.sendingInProgress = false;
				
				try {
					JSONObject obj = (JSONObject)json;
					int recievedBonus = ParseUtils.objToInt(obj.get("receivedBonus"));
					int totalPoints = ParseUtils.objToInt(obj.get("totalPoints"));
					// Stays 0 when the reply has no nextUseDate.
					long nextUseDate = 0;
					if (obj.has("nextUseDate")) { 
						nextUseDate = ParseUtils.objToDate(obj.get("nextUseDate")); 
					}
					
					ScanOffer offer = (ScanOffer) user.getDAO().getOffer(scan.offerId);
					// The offer may be gone from the user's data; the points still count.
					if (offer != null) {
						offer.setNextScanDate(nextUseDate);
					}
		
					user.setPoints(totalPoints);
					removeBonus(scan);
				} catch (Exception e) {
					onOperationFailed(Error.INVALID_RESPONSE, null);
				}
			}
		}, user, scan.offerId, scan.ownerType, scan.ownerId, scan.code, false, scan.lat, scan.lon);
	}
	
	/**
	 * Same send flow. On WRONG_CODE the shop's walk-in bonus is put back to the recorded amount
	 * and its walk-in progress is undone. Already-used and denied set the bonus to 0 and -1 as for
	 * the other types.
	 */
	private void sendWalkin(final WalkinBonus walkin) {
		if (walkin.sendingInProgress) {
			return;
		}
		final User user = AuthorizationManager.getInstance().getCurrentUser();
		if (user == null || !user.getUserId().equals(walkin.userId)) {
			removeBonus(walkin);
			return;
		}
		walkin.sendingInProgress = true;
		Server.getInstance().walkIn(new ServerListener() {
			@Override
			public void onOperationFailed(Error error, String errorDescription) {
				walkin.sendingInProgress = false;
				boolean walkinRejected = false;
				Shop shop = user.getDAO().getShop(walkin.shopId);
				
				if (error == Error.BONUS_ALREADY_USED) {
					walkinRejected = true;
					if (shop != null) {
						shop.setWalkInBonus(0);
					}
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_ALREADY_USED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.WRONG_CODE) {
					walkinRejected = true;
					if (shop != null) {
						shop.setWalkInBonus(walkin.bonusAmount);
						shop.getWalkinProgress().undoEarn(walkin.bonusAmount);
					}
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_SCAN_WRONG_CODE))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				} else if (error == Error.BONUS_IS_DENIED) {
					walkinRejected = true;
					if (shop != null) {
						shop.setWalkInBonus(-1);
					}
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_DENIED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				}
				if (walkinRejected) {
					user.refreshProfile(null);
					removeBonus(walkin);
				}
			}

			@Override
			public void onOperationComplete(Object json) {
				walkin.sendingInProgress = false;
				try {
					JSONObject obj = (JSONObject)json;
					// Only totalPoints is applied to the user; unlike sendCheckin, the user is not
					// saved here.
					int recievedBonus = ParseUtils.objToInt(obj.get("receivedBonus"));
					int totalPoints = ParseUtils.objToInt(obj.get("totalPoints"));
		
					user.setPoints(totalPoints);
					removeBonus(walkin);
				} catch (Exception e) {
					onOperationFailed(Error.INVALID_RESPONSE, null);
				}
			}
		}, user, walkin.offerId, walkin.beaconId, walkin.shopId, walkin.lat, walkin.lon, walkin.authToken);
	}
	
	/**
	 * Only BONUS_IS_DENIED drops the record on failure; any other error keeps it queued. Success
	 * drops it without reading the reply.
	 */
	private void sendSpecial(final SpecialBonus bonus) {
		if (bonus.sendingInProgress) {
			return;
		}
		final User user = AuthorizationManager.getInstance().getCurrentUser();
		if (user == null || !user.getUserId().equals(bonus.userId)) {
			removeBonus(bonus);
			return;
		}
		bonus.sendingInProgress = true;
		Server.getInstance().useSpecial(new ServerListener() {
			@Override
			public void onOperationFailed(Error error, String errorDescription) {
				bonus.sendingInProgress = false;
				boolean bonuesRejected = false;
				
				if (error == Error.BONUS_IS_DENIED) {
					bonuesRejected = true;
                    MessageBuilder builder = new MessageBuilder();
                      builder.setTitle(null)
                      .setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_API_ERROR_BONUS_DENIED))
                      .setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
                      .setIcon(Icon.EXCLAMATION);
                    Messenger.getInstance().postMessage(builder.create());
				}
				if (bonuesRejected) {
					user.refreshProfile(null);
					removeBonus(bonus);
				}
			}

			@Override
			public void onOperationComplete(Object json) {
				bonus.sendingInProgress = false;
				
				removeBonus(bonus);
			}
		}, user, bonus.type);
	}
	
	/**
	 * Deletes the table row by the record's id. deleteBonus throws RuntimeException if the row
	 * count is not exactly 1, for example when the same record is removed twice.
	 */
	private void removeBonus(PendingBonus bonus) {
		bonuses.remove(bonus);
		database.deleteBonus(bonus);
	}
	
	/**
	 * Scans a snapshot of the queue and compares shop ids with equals. Records still in flight
	 * count as pending.
	 */
	public boolean hasPendingWalkinBonus(Shop shop) {
		ArrayList<PendingBonus> bonuses = new ArrayList<PendingBonus>(this.bonuses);
		for (PendingBonus bonus : bonuses) {
			if (bonus instanceof WalkinBonus &&
				((WalkinBonus)bonus).shopId.equals(shop.getId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * SQLite store of queued records in "bonuses.db". Each method opens and closes its own
	 * connection and is synchronized on the helper.
	 */
	private final class Database extends SQLiteOpenHelper {
		
		/**
		 * Version 2 matches the single upgrade branch in onUpgrade.
		 */
		private static final int DATABASE_VERSION = 2;

		private final class BonusesTable {
			private static final String TABLE_NAME = "bonuses";
			private static final String COLUMN_BONUS_ID = "bonus_id";
			private static final String COLUMN_DATA = "data";
		}
		
		public Database() {
			super(SPApplication.getInstance(), "bonuses.db", null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Two columns: an integer primary key and a blob holding the Java-serialized record.
			db.execSQL(String.format("create table %s (%s integer primary key, %s blob)",
									BonusesTable.TABLE_NAME,
									BonusesTable.COLUMN_BONUS_ID,
									BonusesTable.COLUMN_DATA
								  	));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The only upgrade path handled is 1 to 2: the table is dropped and recreated,
			// discarding any records saved under version 1.
			if (oldVersion == 1) {
				db.execSQL("DROP TABLE " + BonusesTable.TABLE_NAME);
				onCreate(db);
			}
		}
		
		/**
		 * Parameter 1 is left unbound (NULL after clearBindings), so SQLite assigns the integer
		 * primary key itself. executeInsert returns that row id, which is stored in the record's
		 * transient id, and the same object is returned.
		 */
		public synchronized PendingBonus addBonus(PendingBonus bonus) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				String sql = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
								BonusesTable.TABLE_NAME,
								BonusesTable.COLUMN_BONUS_ID,
								BonusesTable.COLUMN_DATA
								); 
				SQLiteStatement statement = db.compileStatement(sql);
				statement.clearBindings();
				statement.bindBlob(2, Serializer.serialize(bonus));
				bonus.id = statement.executeInsert();
				statement.close();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return bonus;
		}
		
		/**
		 * Column indexes 0 and 1 follow the create statement's order, since the query selects all
		 * columns. The id is set again after deserializing because it is transient and not in the
		 * blob.
		 */
		public synchronized List<PendingBonus> getBonuses() {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			List<PendingBonus> bonuses = null;
			try {
				c = db.query(BonusesTable.TABLE_NAME, null, null, null, null, null, null);
				bonuses = new ArrayList<PendingBonus>(c.getCount());
				while (c.moveToNext()) {
					PendingBonus bonus = (PendingBonus)Serializer.deserialize(c.getBlob(1));
					bonus.id = c.getLong(0);
					bonuses.add(bonus);
				}
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return bonuses;
		}
		
		/**
		 * The id is written straight into the where clause; a mismatch in the number of deleted
		 * rows is treated as a broken state and thrown.
		 */
		public synchronized void deleteBonus(PendingBonus bonus) {
			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				if (db.delete(BonusesTable.TABLE_NAME, BonusesTable.COLUMN_BONUS_ID + " = " + Long.toString(bonus.id), null) != 1) {
					throw new RuntimeException("Invalid database state");
				}
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		
	}
	
	/**
	 * Each constant carries a fixed string returned by getVal.
	 */
	public static enum SpecialBonusType {
		FACEBOOK_LIKE("facebookLike"),
		VKONTAKTE_LIKE("vkontakteLike"),
		WELCOME("welcome");
		
		private final String val;
		
		SpecialBonusType(String val) {
			this.val = val;
		}
		
		public String getVal() {
			return val;
		}
	}
	
	/**
	 * Base of every queued record. Its two fields are transient, so they are not part of the
	 * stored blob: id is restored from the row and sendingInProgress starts false after loading.
	 */
	private static abstract class PendingBonus 
			implements Serializable {
		
		/**
		 * A fixed UID lets saved blobs still deserialize after rebuilds as long as the class stays
		 * compatible.
		 */
		private static final long serialVersionUID = 1L;
		
		public transient long id;
		public transient boolean sendingInProgress; 
	}
	
	/**
	 * Immutable snapshot of a check-in taken when it was awarded, so sending later does not depend
	 * on the entity's current state.
	 */
	private static class CheckinBonus extends PendingBonus {
		
		private static final long serialVersionUID = 1L;
		
		public final String userId;
		public final int offerId;
		public final OffersOwnerType ownerType;
		public final String ownerId;
		public final int checkinAmount;
		
		public CheckinBonus(String userId, int offerId, OffersOwnerType ownerType, String ownerId, int checkinAmount) {
			this.userId = userId;
			this.offerId = offerId;
			this.ownerType = ownerType;
			this.ownerId = ownerId;
			this.checkinAmount = checkinAmount;
		}
		
	}
	
	/**
	 * bonusAmount is what the failure path writes back to the offer when the scan is rejected with
	 * points returned.
	 */
	private static class ScanBonus extends PendingBonus {
		
		private static final long serialVersionUID = 1L;
		
		public final String userId;
		public final int offerId;
		public final OffersOwnerType ownerType;
		public final String ownerId;
		public final double lat;
		public final double lon;
		public final String code;
		public final int bonusAmount;
		
		public ScanBonus(
			String userId,
			int offerId,
			OffersOwnerType ownerType,
			String ownerId,
			double lat,
			double lon,
			String code,
			int bonusAmount
		) {
			this.userId = userId;
			this.offerId = offerId;
			this.ownerType = ownerType;
			this.ownerId = ownerId;
			this.lat = lat;
			this.lon = lon;
			this.code = code;
			this.bonusAmount = bonusAmount;
			
		}
		
	}
	
	/**
	 * authToken holds the authCode given to walkIn, and bonusAmount is what WRONG_CODE restores to
	 * the shop.
	 */
	private static class WalkinBonus extends PendingBonus {
		
		private static final long serialVersionUID = 1L;
		
		public final double lat;
		public final double lon;
		public final int offerId;
		public final String userId;
		public final String shopId;
		public final int beaconId;
		public final int authToken;
		public final int bonusAmount;
		
		public WalkinBonus(double lat, double lon, int offerId, String userId, String shopId, int beaconId, int authToken, int bonusAmount) {
			this.lat = lat;
			this.lon = lon;
			this.offerId = offerId;
			this.userId = userId;
			this.shopId = shopId;
			this.beaconId = beaconId;
			this.authToken = authToken;
			this.bonusAmount = bonusAmount;
			
		}
		
	}
	
	/**
	 * Carries no amount, so nothing local is restored when the server denies it.
	 */
	private static class SpecialBonus extends PendingBonus {
		
		private static final long serialVersionUID = 1L;
		
		public final SpecialBonusType type;
		public final String userId;

		public SpecialBonus(SpecialBonusType type,String userId) {
			this.type = type;
			this.userId = userId;
		}
		
	}

}
