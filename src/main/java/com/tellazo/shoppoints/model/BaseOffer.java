/*
 * Offer subclass that only reports its type as BASE_OFFER, passing all state to Offer.
 */
package com.tellazo.shoppoints.model;

public class BaseOffer extends Offer {
    protected BaseOffer(UserDAO dao, int id, int bonusTotal, int bonuesEarned, long bonusPreviousUse, long bonusNextUse, Product product) {
        super(dao, id, bonusTotal, bonuesEarned, bonusPreviousUse, bonusNextUse, product);
    }
    
    public Offer.OfferType getType() {
        return OfferType.BASE_OFFER;
    }
}
