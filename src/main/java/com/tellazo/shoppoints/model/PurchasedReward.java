/*
 * Builds a reward the user has already bought from a server JSON object, adding to what Reward
 * parses the purchase id, an optional code and option name, issue and expiry dates, a used flag, a
 * barcode format and two delivery channels. Server dates in "/Date(millis)/" form become Date
 * objects through one shared regex. Server codes map to the nested enums, and NONE is the fallback
 * for anything unknown.
 */
package com.tellazo.shoppoints.model;

import android.content.Context;

import com.tellazo.utils.ParseUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedReward extends Reward implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum DeliveryType{
		NONE(0),SMS(1), MAIL(2);
		private DeliveryType(int serverValue) {
			this.serverValue = serverValue;
		}
		private final int serverValue;
		/**
		 * Scans the constants in turn, so a value with no match, e.g. 7, yields NONE rather than
		 * failing.
		 */
		private static DeliveryType fromServerValue(int serverValue){
			for(int i = 0; i < DeliveryType.values().length; i++){
				if(DeliveryType.values()[i].serverValue == serverValue)
					return DeliveryType.values()[i];
			}
			return NONE;
		}
	}

	public enum BarcodeFormat{
		NONE("none"), EAN("ean");
		private BarcodeFormat(String serverName) {
			this.serverName = serverName;
		}
		private final String serverName;
		/**
		 * Compares ignoring case, so "EAN" and "ean" both give EAN, and any other name gives NONE.
		 */
		private static BarcodeFormat fromServerName(String serverName){
			for(int i = 0; i < BarcodeFormat.values().length; i++){
				if(BarcodeFormat.values()[i].serverName.equalsIgnoreCase(serverName))
					return BarcodeFormat.values()[i];
			}
			return NONE;
		}
	}

	private final String purchaseId;
	private final String code;
	private final Date issueDate;
	private final Date expireDate;
	private boolean used;
	private final BarcodeFormat barcodeFormat;
	private final DeliveryType certificatDeliveryType;
	private final DeliveryType pinCodeDeliveryType;
	private final String optionName;

	private static Pattern datePattern = Pattern.compile("/Date\\((-?\\d*)\\)/");

	/**
	 * Turns a wrapped epoch-millisecond value into a Date, e.g. "/Date(-1000)/" becomes one second
	 * before the epoch. Text without the marker throws a RuntimeException, and empty parentheses
	 * make Long.parseLong throw.
	 */
	private Date stringToDate(String dateStr){
		Matcher m = datePattern.matcher(dateStr);
		if(m.find()){
			return new Date(Long.parseLong(m.group(1)));
		}else{
			throw new RuntimeException("Illegal date format: " + dateStr);
		}
	}


	PurchasedReward(JSONObject obj) throws JSONException {
		super(obj);
		purchaseId = ParseUtils.objToStr(obj.get("usedRewardId"));

		if(obj.has("code"))
			code = ParseUtils.objToStr(obj.get("code"));
		else
			code = "";

		// isNull is true for a missing key as well as a JSON null, so either case leaves the date
		// null and skips stringToDate.
		if(obj.isNull("issueDate")){
			issueDate = null;
		}else{
			String issueDateStr = ParseUtils.objToStr(obj.get("issueDate"));
			issueDate = stringToDate(issueDateStr);
		}

		if(obj.isNull("expireDate")){
			expireDate = null;
		}else{
			String expireDateStr = ParseUtils.objToStr(obj.get("expireDate"));
			expireDate = stringToDate(expireDateStr);
		}

		used = ParseUtils.objToBoolean(obj.get("used"));
		barcodeFormat = BarcodeFormat.fromServerName(ParseUtils.objToStr(obj.get("barCodeFormat")));
		certificatDeliveryType = DeliveryType.fromServerValue(ParseUtils.objToInt(obj.get("certificateDeliveryType")));
		pinCodeDeliveryType = DeliveryType.fromServerValue(ParseUtils.objToInt(obj.get("pinCodeDeliveryType")));

		if(obj.has("optionName"))
			optionName = ParseUtils.objToStr(obj.get("optionName"));
		else
			optionName = "";
	}

	public boolean hasBarcode() {
		return barcodeFormat == null || barcodeFormat == BarcodeFormat.NONE;
	}

	public boolean isExpired() {
		// A reward without an expiry date never counts as expired.
		return expireDate != null && expireDate.before(new Date());
	}

	public boolean isUsed() {
		return used;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String getCode() {
		return code;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public BarcodeFormat getBarcodeFormat() {
		return barcodeFormat;
	}

	public DeliveryType getCertificatDeliveryType() {
		return certificatDeliveryType;
	}

	public DeliveryType getPinCodeDeliveryType() {
		return pinCodeDeliveryType;
	}


	public String getOptionName() {
		return optionName;
	}

	/**
	 * The context is not used, so the title is just the name parsed by Reward.
	 */
	public String getTitle(Context ctx) {
		return name;
	}
}
