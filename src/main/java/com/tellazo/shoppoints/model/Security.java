/*
 * Models how a shop guards its rewards, chosen by an integer mode, together with either a list of
 * salted MD5 authorization codes or a code pattern string. The constructor reads both from one
 * JSON object, and a scanned barcode is checked by hashing it with each code's salt.
 */
package com.tellazo.shoppoints.model;

import com.tellazo.utils.Log;
import com.tellazo.utils.MD5;
import com.tellazo.utils.ParseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Security implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps the integer "mode" value from JSON to a mode constant.
	 */
	static enum SecurityMode
	{
		NONE(0),
		WALKIN(1),
		DISTANCE(2);
		
		public final int val;
		
		SecurityMode( int val )
		{
			this.val = val;
		}
		
		/**
		 * Scans the constants in order, so any unrecognised value, such as 7, falls back to NONE
		 * rather than failing.
		 */
		public static SecurityMode fromVal( int val )
		{
			for ( SecurityMode mode : values() ) {
		        if ( mode.val == val )
		        	return mode;
		    }
			
			return NONE;
		}
	}
	
	/**
	 * Holds one salt and expected hash pair; a barcode is accepted by rehashing it, so the plain
	 * code itself is never stored.
	 */
	static class AuthorizationCode implements Serializable {
		
		private static final long serialVersionUID = 1L;
    	
		public final String salt;
		public final String hash;
		
		private AuthorizationCode( String salt, String hash )
		{
			this.salt = salt;
			this.hash = hash;
		}
		
		/**
		 * Appends the salt to the code before hashing, then compares the result with the stored
		 * hash as an exact, case-sensitive string.
		 */
		public boolean matchesBarcode( String code )
		{			
			String calculatedHash = MD5.md5( code + salt );
			Log.d( "checking barcode against authorization code" );
			
	        return calculatedHash.equals( hash );
		}
		
		public static AuthorizationCode fromJSON( JSONObject json ) throws JSONException
		{
			String salt = ParseUtils.objToStr( json.get( "salt" ) );
			String hash = ParseUtils.objToStr( json.get( "hash" ) );
			
			return new AuthorizationCode( salt, hash );
		}
	}

	private SecurityMode mode;
	private List<AuthorizationCode> codes; 
	private String codePattern;
	
	Security( JSONObject json ) throws JSONException
	{ 
		// "mode" is required; getInt throws JSONException when it is missing.
		mode = SecurityMode.fromVal( json.getInt( "mode" ) );
	
		// "authCodes" takes precedence, so "authCodePattern" is read only when no code list is
		// present; with neither key, both codes and codePattern stay null.
		if ( json.has( "authCodes" ) )
		{
			JSONArray array = json.getJSONArray( "authCodes" );
			codes = new ArrayList<AuthorizationCode>( array.length() );
			
			for ( int i = 0; i < array.length(); ++i )
			{
				JSONObject codeJson = array.getJSONObject( i );
				AuthorizationCode code = new AuthorizationCode( 
						ParseUtils.objToStr( codeJson.get( "salt" ) ),
						ParseUtils.objToStr( codeJson.get( "hash" ) )
					);
				codes.add( code );
			}
		}
		else if ( json.has( "authCodePattern" ) )
		{
			codePattern = ParseUtils.objToStr( json.get( "authCodePattern" ) );
		}
	}

	public SecurityMode getMode() {
		return mode;
	}

	public List<AuthorizationCode> getCodes() {
		// Returns null when no code list was parsed, otherwise a read-only view of the stored
		// list.
		return codes == null ? null : Collections.unmodifiableList( codes );
	}

	public String getCodePattern() {
		return codePattern;
	}
	
	
}
