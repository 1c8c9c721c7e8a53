/*
 * Holds one page of offers in an array of fixed size, along with review data and paging data.
 * addOffer fills the array in order from index 0. The boxed review fields stay null until they are
 * set.
 */
package com.galranor.birdeye.model;

public class OfferPage {
    private int offerIndex = 0;
    private Offer[] offers;
    private Double reviewRatio;
    private String reviewUrl;
    private Integer reviewCount;
    private boolean lastPage;
    private String nextPath;

    public OfferPage(final int rows){
        offers = new Offer[rows];
    }

    public Offer[] getOffers() {
        return offers;
    }

    public void setOffers(Offer[] offers) {
        this.offers = offers;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException after the rows value given to the constructor is used
     * up. setOffers does not reset the index, so later adds continue from the old position.
     */
    public void addOffer(Offer offer){
        offers[offerIndex++] = offer;
    }

    public Double getReviewRatio() {
        return reviewRatio;
    }

    public void setReviewRatio(Double reviewRatio) {
        this.reviewRatio = reviewRatio;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public String getNextPath() {
        return nextPath;
    }

    public void setNextPath(String nextPath) {
        this.nextPath = nextPath;
    }
}
