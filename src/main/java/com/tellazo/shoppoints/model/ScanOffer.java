/*
 * Checks a scanned code against the offer's product security settings and tracks when the next
 * scan is allowed. extractQRCode pulls the code out of raw barcode text with the product's
 * pattern. checkCode matches it against the product's code list, and depending on the mode it also
 * requires a recent walk-in or being near the shop.
 */
package com.tellazo.shoppoints.model;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.tellazo.utils.Geo;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanOffer extends Offer{

	public enum CodeCheckResult{
		WRONG_CODE, NO_WALKIN, TOO_FAR, VALID;
	}
	
	protected ScanOffer(UserDAO dao, int id, int bonusTotal,
			int bonusEarned, long bonusPreviousUse, long bonusNextUse,
			Product product) {
		super(dao, id, bonusTotal, bonusEarned, bonusPreviousUse,
				bonusNextUse, product);
	}

	/**
	 * Returns capture group 1 of the first match, so the pattern needs at least one group. With no
	 * pattern or no match, the result is null.
	 */
	public String extractQRCode(String barcode){
		String qrcode = null;
		String authCodePattern = product.getSecurity().getCodePattern();

		if(!TextUtils.isEmpty(authCodePattern)){
			Pattern p = Pattern.compile(authCodePattern);
			Matcher m = p.matcher(barcode);
			if(m.find())
					qrcode = m.group(1);
		}

		return qrcode;
	}

	/**
	 * Throws if no user is signed in or if the product or its security is missing.
	 */
	public CodeCheckResult checkCode(String code, Location curLoc, GeoPoint pos, Date lastCheckin){
		User user = AuthorizationManager.getInstance().getCurrentUser();
		if(user == null)
			throw new IllegalStateException();

		if(product == null)
			throw new RuntimeException("No product for scanoffer " + id);
		if(product.getSecurity() == null)
			throw new RuntimeException("No security for scanoffer " + id + " for product " + product.getName());

		List<Security.AuthorizationCode> authCodes = product.getSecurity().getCodes();
		Security.SecurityMode mode = product.getSecurity().getMode();
		// A code pattern (QR) offer has no code list: nothing typed matches it here.
		if(authCodes == null)
			return CodeCheckResult.WRONG_CODE;

		for(Security.AuthorizationCode c : authCodes){
			// The first matching code decides the result by mode.
			if(!c.matchesBarcode(code)) continue;

			switch(mode){
			case NONE:
				return CodeCheckResult.VALID;
			case WALKIN:
				// Valid only if the check-in is younger than the user's limit, e.g. a 30-minute
				// limit rejects a check-in from 31 minutes ago.
				if(lastCheckin == null)
					return CodeCheckResult.NO_WALKIN;

				long curTime = new Date().getTime();
				return (lastCheckin != null && curTime - lastCheckin.getTime() < user.getMaxTimeSinceWalkin()) ? CodeCheckResult.VALID : CodeCheckResult.NO_WALKIN;
			case DISTANCE:
				// A missing shop position or current location counts as too far. The shop's E6
				// integers are converted to degrees before measuring.
				if(pos == null)
					return CodeCheckResult.TOO_FAR;

				if(curLoc == null)
					return CodeCheckResult.TOO_FAR;

				double dist = Geo.distance(curLoc.getLatitude(), curLoc.getLongitude(), Geo.e6ToDbl(pos.getLatitudeE6()), Geo.e6ToDbl(pos.getLongitudeE6()));
				return (dist < user.getMaxDistanceFromShop()) ? CodeCheckResult.VALID : CodeCheckResult.TOO_FAR;
			}
		}

		return CodeCheckResult.WRONG_CODE;
	}

	public String getAfterScanDescription() {
		return product.getAfterUserHtml();
	}

    public boolean isScanAvailable() {
        // Needs bonus left and the next-use time reached.
        return getBonus() > 0 && bonusNextUse <= new Date().getTime();
    }

    public long getNextScanDate() {
        return bonusNextUse;
    }

    void setNextScanDate(long nextScanDate) {
        this.bonusNextUse = nextScanDate;
        if (listener != null)
            listener.onBonusChanged(this);
    }
	
	@Override
	public OfferType getType() {
		return OfferType.SCAN_OFFER;
	}
}
