/*
 * Mutable pair of a category identifier and a rank; the rank is a boxed Integer, so it reads as
 * null until it is set.
 */
package com.galranor.birdeye.model;

/**
 * A product's rank in one category; the category is a name or a numeric node id.
 */
public class SalesRank {
	private String productCategoryId;
	private Integer rank;

	public String getProductCategoryId() {
		return productCategoryId;
	}

	public void setProductCategoryId(String productCategoryId) {
		this.productCategoryId = productCategoryId;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}
}
