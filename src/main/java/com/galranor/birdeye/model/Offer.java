/*
 * Holds one seller's offer: its price, breakeven, condition, seller, add-on flag, offering id, and
 * the backorder and supersaver text. The three is-checks below derive flags from the stored
 * strings by exact comparison.
 */
package com.galranor.birdeye.model;

public class Offer {
    private double offerPrice;
    private double breakeven;
    private String condition;
    private String sellerName;
    private boolean isAddon;
    private String offeringId;
    private String backorder;
    private String supersaver;

    public double getOfferPrice() {
        return offerPrice;
    }

    public void setOfferPrice(double offerPrice) {
        this.offerPrice = offerPrice;
    }

    public double getBreakeven() {
        return breakeven;
    }

    public void setBreakeven(double breakeven) {
        this.breakeven = breakeven;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public boolean isAddon() {
        return isAddon;
    }

    public void setAddon(boolean addon) {
        isAddon = addon;
    }

    public String getOfferingId() {
        return offeringId;
    }

    public void setOfferingId(String offeringId) {
        this.offeringId = offeringId;
    }

    public String getBackorder() {
        return backorder;
    }

    public void setBackorder(String backorder) {
        this.backorder = backorder;
    }

    public String getSupersaver() {
        return supersaver;
    }

    public void setSupersaver(String supersaver) {
        this.supersaver = supersaver;
    }

    /**
     * Case-sensitive exact match on the supersaver text; a null value gives false, because equals
     * is called on the literal.
     */
    public boolean isPrime(){
        return "Amazon Prime TM".equals(supersaver);
    }

    /**
     * True only for that exact seller name string; a null name gives false.
     */
    public boolean isAmazon(){
        return "Amazon.com".equals(sellerName);
    }

    /**
     * Any backorder value other than the empty string counts as backordered, null included.
     */
    public boolean isBackordered(){
        return !"".equals(backorder);
    }

}
