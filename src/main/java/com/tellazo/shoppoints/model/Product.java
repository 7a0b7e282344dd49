/*
 * Holds the product data that an offer displays, parsed from its JSON object and Serializable so
 * that Offer can store it as a database blob.
 */
package com.tellazo.shoppoints.model;

import com.tellazo.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;

	private String name;

	private String summary;

	private String description;

	private String details;

	private String iconUrl;

	private String afterUserHtml;

	private Security security;

	/**
	 * id and name are required, and the constructor throws when either is absent. The other text
	 * fields stay null unless their key exists, and security is null when it is missing or JSON
	 * null.
	 */
	Product(JSONObject json) throws JSONException {
		id = json.getInt("id");
		name = ParseUtils.objToStr(json.get("name"));
		if (json.has("summary"))
			summary = ParseUtils.objToStr(json.get("summary"));
		if (json.has("description"))
			description = ParseUtils.objToStr(json.get("description"));
		if (json.has("details"))
			details = ParseUtils.objToStr(json.get("details"));
		if (json.has("iconPath"))
			iconUrl = ParseUtils.objToStr(json.get("iconPath"));
		if (json.has("afterUseHtml"))
			afterUserHtml = ParseUtils.objToStr(json.get("afterUseHtml"));
		if (!json.isNull("security"))
			security = new Security(json.getJSONObject("security"));
		else
			security = null;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public String getDetails() {
		return details;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getAfterUserHtml() {
		return afterUserHtml;
	}

	public Security getSecurity() {
		return security;
	}

}
