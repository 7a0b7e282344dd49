package com.tellazo.shoppoints.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User accummulation statistics 
 */
public class Statistics implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Possible period types for statistics */
	public enum Period{TODAY, TOTAL};

	private int total;
	private int checkin;
	private int walkin;
	private int scan;
	private int other;
	
	/**
	 * Statistics object constructor
	 * @param jsonObj json object with total, check-in, walk-in and scan statistics
	 */
	public Statistics(JSONObject jsonObj) throws JSONException
	{
		total = jsonObj.getInt("total");
		checkin = jsonObj.getInt("checkIns");
		walkin = jsonObj.getInt("walkIns");
		scan = jsonObj.getInt("scans");		
		// The remainder after known sources, e.g. total 100, check-ins 30, walk-ins 20, scans 10
		// gives other 40. It can be negative if the server parts exceed the total.
		other = total - checkin - walkin - scan;
	}
	
	/**
	 * 
	 * @return Total accumulated bonus poins during chosen period
	 */
	public int getTotal()
	{
		return total;
	}
	
	/**
	 * 
	 * @return Accumulated bonus points from check-ins during chosen period
	 */
	public int getCheckin()
	{
		return checkin;
	}
	
	/**
	 * 
	 * @return Accumulated bonus points from walk-ins during chosen period
	 */
	public int getWalkin()
	{
		return walkin;
	}
	
	/**
	 * 
	 * @return Accumulated bonus points from scanning during chosen period
	 */
	public int getScan()
	{
		return scan;
	}
	
	/**
	 * 
	 * @return Accumulated bonus points from other sources during chosen period
	 */
	public int getOther()
	{
		return other;
	}
}
