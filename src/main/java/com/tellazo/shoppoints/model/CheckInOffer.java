/*
 * Offer subclass that only reports its type as CHECK_IN, passing all state to Offer.
 */
package com.tellazo.shoppoints.model;

public class CheckInOffer extends Offer {
    protected CheckInOffer(UserDAO dao, int id, int bonusTotal, int bonuesEarned, long bonusPreviousUse, long bonusNextUse, Product product) {
        super(dao, id, bonusTotal, bonuesEarned, bonusPreviousUse, bonusNextUse, product);
    }
    
    public Offer.OfferType getType() {
        return OfferType.CHECK_IN;
    }
}
