/*
 * Lists the share targets with integer codes and maps the two social networks to their user
 * authorization type and their manager singleton.
 */
package com.tellazo.shoppoints.social;

import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.social.facebook.FacebookManager;
import com.tellazo.shoppoints.social.vkontakte.VKontakteManager;

public enum SocialServiceType
{
	FACEBOOK(1),
	VKONTAKTE(2),
	EMAIL(100),
	EXTERNAL_APP(101);

	private final int value;
	private SocialServiceType(int value)
	{
		this.value = value;
	}
	public int getValue()
	{
		return value;
	}
	/**
	 * Linear search by code; an unknown code such as 3 returns null.
	 */
	public static SocialServiceType fromValue(int value)
	{
		SocialServiceType[] all = values();
		for (int i = 0; i < all.length; i++)
			if(all[i].value == value) return all[i];
		return null;
	}
	public User.AuthorizationType getAuthorizationType()
	{
		if(this == VKONTAKTE)
			return User.AuthorizationType.VKONTAKTE;
		if(this == FACEBOOK)
			return User.AuthorizationType.FACEBOOK;
		throw new RuntimeException("Unknown social service type: " + toString());
	}
	/**
	 * Only FACEBOOK and VKONTAKTE have a manager, and EMAIL and EXTERNAL_APP throw, so callers
	 * must route those two through intents instead.
	 */
	public SocialServiceManager getServiceManager()
	{
		if(this == VKONTAKTE)
			return VKontakteManager.getInstance();
		if(this == FACEBOOK)
			return FacebookManager.getInstance();
		throw new RuntimeException("Unknown social service type: " + toString());
	}
}
