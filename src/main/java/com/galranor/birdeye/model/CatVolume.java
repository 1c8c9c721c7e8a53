/*
 * Immutable holder set in a single constructor call, whose sales and category arguments become
 * rankSize and classification.
 */
package com.galranor.birdeye.model;

/**
 * One sales-rank category: its node id, how many products it ranks, and its name.
 */
public class CatVolume {
	private Long id;
	private Long rankSize;
	private String classification;

	public CatVolume(Long id, Long sales, String category) {
		this.id = id;
		this.rankSize = sales;
		this.classification = category;
	}

	public Long getId() {
		return id;
	}

	public Long getRankSize() {
		return rankSize;
	}

	public String getClassification() {
		return classification;
	}
}
