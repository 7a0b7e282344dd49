package com.tellazo.shoppoints.model;

import java.io.Serializable;

/**
 * Common view of rewards and reward groups for list display.
 */
public interface RewardItem extends Serializable {

	String getName();

	int getMinPrice();

	/**
	 * @return price as string; for single-option rewards just price in decimal format
	 * for multiple options - minimal price with '+' sign (i.e. '5+')
	 */
	String getDisplayedPrice();

	String getIconUrl();
}
