/*
 * Walk-in bonus offer that hands every field unchanged to Offer and reports its type as WALK_IN.
 */
package com.tellazo.shoppoints.model;

/**
 * Class for representing walk-in bonuses.
 */
public class WalkInOffer extends Offer
{	
	protected WalkInOffer(UserDAO dao, int id, int bonusTotal, int bonusEarned, long previousUse, 
			long nextUse, Product product)
	{
		super(dao, id, bonusTotal, bonusEarned, previousUse, nextUse, product);			
	}
	
	@Override
	public OfferType getType()
	{
		return OfferType.WALK_IN;
	}
}
