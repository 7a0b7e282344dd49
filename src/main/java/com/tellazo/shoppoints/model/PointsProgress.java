/*
 * Counts total, earned and remaining points for one kind of progress; it is built from server JSON
 * or empty, and summed with add. Each constructor and both earn and undoEarn keep remaining equal
 * to total minus earned.
 */
package com.tellazo.shoppoints.model;

import com.tellazo.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsProgress implements Serializable {
    
	private static final long serialVersionUID = 1L;
	
	private int total;
	
	private int earned;
	
	private int remaining;
	
	PointsProgress(JSONObject object) throws JSONException {
		earned = ParseUtils.objToInt(object.get("earned"));
		total = ParseUtils.objToInt(object.get("total"));
		remaining = total - earned;
	}
	
    PointsProgress() {
    	total = earned = remaining = 0;
    }
    
	void add(PointsProgress progress) {
		earned += progress.earned;
		total += progress.total;
		remaining += progress.remaining;
	}

	public int getEarned() {
		return earned;
	}
	
	public int getTotal() {
		return total;
	}
	
	public int getRemaining() {
		return remaining;
	}
	
	public boolean isActive() {
		return total > earned;
	}
	
	/**
	 * With total 100 and earned 40, earn(70) throws, while earn(60) leaves remaining 0, so
	 * isActive turns false.
	 */
	void earn(int pointsCount) {
		if (remaining < pointsCount)
			throw new IllegalArgumentException("Cannot earn " + pointsCount + " points, only " + remaining + " remaining of " + total);
		earned += pointsCount;
		remaining = total - earned;
	}
	
	/**
	 * Fails when more points would be removed than were earned.
	 */
	void undoEarn(int pointsCount) {
		if (earned < pointsCount)
			throw new IllegalArgumentException("Cannot undo ear " + pointsCount + " points, " + remaining + " remaining of " + total);
		earned -= pointsCount;
		remaining = total - earned;
	}
	
}
