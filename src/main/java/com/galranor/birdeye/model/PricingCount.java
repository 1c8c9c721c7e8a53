/*
 * Holds one row of pricing counts: a channel and a condition, seller counts, landed and payout
 * amounts as text, and a highlight flag. PricingSummary.toJSON writes payout under the key
 * "Breakeven" and highlight under "IsHighlight".
 */
package com.galranor.birdeye.model;

public class PricingCount {

	private int buyBoxEligibleSellers;
	private String channel;
	private String condition;
	private String landed;
	private String payout;
	private int sellers;
	private boolean highlight;

	public String getPayout() {
		return payout;
	}
	public void setPayout(String payout) {
		this.payout = payout;
	}
	public String getLanded() {
		return landed;
	}
	public void setLanded(String landed) {
		this.landed = landed;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public int getBuyBoxEligibleSellers() {
		return buyBoxEligibleSellers;
	}
	public void setBuyBoxEligibleSellers(int buyBoxEligibleSellers) {
		this.buyBoxEligibleSellers = buyBoxEligibleSellers;
	}
	public int getSellers() {
		return sellers;
	}
	public void setSellers(int sellers) {
		this.sellers = sellers;
	}	
	public boolean isHighlight() {
		return highlight;
	}
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
}
