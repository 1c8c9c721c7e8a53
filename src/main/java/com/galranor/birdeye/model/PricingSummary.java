/*
 * Gathers pricing rows for one ASIN, together with a payout and a buy-box value, and turns them
 * into a JSON string for a web page. Rows are added one at a time or replaced as a whole list, and
 * toJSON reads them at the moment it is called.
 */
package com.galranor.birdeye.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricingSummary {

	/**
	 * The getter returns this same list, so changes made by callers show here; setPricingCounts
	 * replaces it, and a null list makes toJSON return "".
	 */
	private List<PricingCount> pricingCounts = new ArrayList<>();
	private String payout;
	private String buyBox;
	private String asin;

	public boolean add(PricingCount pricingCount) {
		return pricingCounts.add(pricingCount);
	}
	
	public void clear() {
		pricingCounts.clear();
	}
	
	public List<PricingCount> getPricingCounts() {
		return pricingCounts;
	}
	public void setPricingCounts(List<PricingCount> pricingCounts) {
		this.pricingCounts = pricingCounts;
	}
	public String getPayout() {
		return payout;
	}
	public void setPayout(String payout) {
		this.payout = payout;
	}

	public String getBuyBox() {
		return buyBox;
	}

	public void setBuyBox(String buyBox) {
		this.buyBox = buyBox;
	}

	public String getAsin() {
		return asin;
	}

	public void setAsin(String asin) {
		this.asin = asin;
	}

    /**
     * Output is built to sit inside a single-quoted JavaScript string. Newlines are removed,
     * escaped double quotes become &quot; and single quotes become &apos;. Any exception yields
     * "". Fields that are null are left out of the object.
     */
    public String toJSON() {
		String result = "";
		try {
			final JSONObject json = new JSONObject();
			json.put("ASIN", asin);
			json.put("BuyBox", buyBox);
			// The payout is written under the key "Breakeven", and each row does the same.
			json.put("Breakeven", payout);
			final JSONArray pricingCountsArray = new JSONArray();
			for (PricingCount pricingCount : pricingCounts) {
				final JSONObject pc = new JSONObject();
                pc.put("Breakeven", pricingCount.getPayout());
				pc.put("Channel", pricingCount.getChannel());
				pc.put("Condition", pricingCount.getCondition());
                pc.put("Landed", pricingCount.getLanded());
				pc.put("Sellers", pricingCount.getSellers());
				pc.put("IsHighlight", pricingCount.isHighlight());
				pc.put("BuyBoxEligibleSellers", pricingCount.getBuyBoxEligibleSellers());
				pricingCountsArray.put(pc);
            }
			json.put("PricingCounts", pricingCountsArray);
			// Example: a condition of 5'3" is escaped by toString as 5'3\", and the two
			// replacements then give 5&apos;3&quot;.
			result = json.toString(0)
					.replace("\n", "")
					.replace("\\\"", "&quot;")
			.replace("'", "&apos;");
		} catch (Exception ignored) { }

		return result;
	}

}
