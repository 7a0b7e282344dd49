/*
 * Parses a catalogue reward from a server JSON object and exposes its name, texts, type, icon and
 * priced options. The option list drives all pricing: getPrice reads the first option, getMinPrice
 * scans them all, and getDisplayedPrice picks between the two. PurchasedReward reuses this
 * constructor, and it is the only case where a missing options field is accepted.
 */
package com.tellazo.shoppoints.model;

import com.tellazo.utils.ParseUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reward implements Serializable, RewardItem {

	public static class Option implements Serializable{

		private Option(JSONObject json) throws JSONException {
			id = ParseUtils.objToStr(json.get("id"));
			price = ParseUtils.objToInt(json.get("price"));
			name = ParseUtils.objToStr(json.get("name"));
		}

		private static final long serialVersionUID = 1L;

		private final String id;
		private final int price;
		private final String name;

		public String getId() {
			return id;
		}

		public int getPrice() {
			return price;
		}

		public String getName() {
			return name;
		}
	}

	public enum Type{
		CERTIFICATE(1), GOODS(2), CHARITY(3), MOBILE(4), UNKNOWN(Integer.MAX_VALUE);
		private Type(int val){
			this.val = val;
		}
		private final int val;
		public int getVal() {
			return val;
		}
		/**
		 * Any code outside 1 to 4, e.g. 5, maps to UNKNOWN.
		 */
		public static Type fromVal(int val){
			for(Type type : Type.values()) if (type.val == val) return type;
			return UNKNOWN;
		}
	}

	private static final long serialVersionUID = 1L;

	protected final String id;
	protected final String name;
	protected final String iconUrl;
	protected final ArrayList<Option> options;
	protected final String description;
	protected final String details;
	protected final Type type;
	protected long pointsSpent;
	protected long milestone;

	Reward(JSONObject obj) throws JSONException {
		id = ParseUtils.objToStr(obj.get("rewardId"));
		name = ParseUtils.objToStr(obj.get("name"));
		iconUrl = ParseUtils.objToStr(obj.get("icon"));
		if(obj.has("description")){
			description = ParseUtils.objToStr(obj.get("description"));
		}else{
			description = "";
		}
		if(obj.has("details")){
			details = ParseUtils.objToStr(obj.get("details"));
		}else{
			details = "";
		}

		// Options keep server order, and getPrice relies on it because it reads index 0.
		if(obj.has("options")){
			JSONArray arr = obj.getJSONArray("options");
			options = new ArrayList<Option>();
			for(int i = 0; i < arr.length(); i++){
				Option option = new Option(arr.getJSONObject(i));
				options.add(option);
			}
		}else if(this instanceof PurchasedReward){
			options = null;
		}else{
			throw new JSONException("No options field");
		}

		if(obj.has("type"))
			type = Type.fromVal(ParseUtils.objToInt(obj.get("type")));
		else
			type = Type.UNKNOWN;

		// isNull also covers a missing key, so an absent or null value leaves the field at 0.
		if(!obj.isNull("pointsSpent"))
			pointsSpent = obj.getLong("pointsSpent");

		if(!obj.isNull("milestoneStep"))
			milestone = obj.getLong("milestoneStep");

		initTransient();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		initTransient();
	}

	private void initTransient(){
	}

	public String getId() {
		return id;
	}

	public String getName(){
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDetails() {
		return details;
	}

	public int getPrice() {
		return options.get(0).price;
	}

	@Override
	public int getMinPrice() {
		int minPrice = Integer.MAX_VALUE;
		// With an empty option list the loop never runs and Integer.MAX_VALUE is returned.
		for(Option o : options) if(o.price < minPrice) minPrice = o.price;
		return minPrice;
	}

	@Override
	public String getDisplayedPrice() {
		// One option priced 10 shows "10", while options priced 30 and 20 show "20+".
		return options.size() == 1 ? Integer.toString(getPrice()) : Integer.toString(getMinPrice()) + "+";
	}

	public List<Option> getOptions() {
		// A read-only view: callers can't modify it, but they see changes made to the underlying
		// list.
		return Collections.unmodifiableList(options);
	}

	public Type getType() {
		return type;
	}

	public long getPointsSpent() {
		return pointsSpent;
	}

	public void addPointsSpent(long pointsSpent) {
		this.pointsSpent += pointsSpent;
	}

	public long getMilestone() {
		return milestone;
	}

	public String getIconUrl(){
		return iconUrl;
	}
}
