/*
 * Read-only result of one processed audio buffer: an outcome plus an id and a secret, built from
 * plain ints, where only DETECTED counts as valid.
 */
package com.tellazo.shoppoints.pd;

public class PDToken {
	
	public static enum Result {
		DETECTED, SHOULD_RETRY, NO_SIGNAL,
	}
	
	private Result result;
	private int id;
	private int secret;
	
	public PDToken(int result, int id, int secret) {
		// The int is used as an ordinal: 0 is DETECTED, 1 SHOULD_RETRY, 2 NO_SIGNAL; any other
		// value throws ArrayIndexOutOfBoundsException.
		this.result = Result.values()[result];
		this.id = id;
		this.secret = secret;
	}
	
	public Result getResult() {
		return result;
	}
	
	public int getId() {
		return id;
	}
	
	public int getSecret() {
		return secret;
	}
	
	public boolean isValid() {
		return result == Result.DETECTED;
	}
	
	@Override
	public String toString() {
		return String.format("Token: %s %d %d", result, id, secret);
	}
}
