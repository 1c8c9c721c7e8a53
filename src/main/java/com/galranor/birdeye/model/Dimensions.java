/*
 * Mutable holder filled through setters. Every value stays text such as "13.0", as JunkTest reads
 * it back, so any arithmetic on a size or weight must parse it first.
 */
package com.galranor.birdeye.model;

/**
 * Sides and weight as the product service gives them, in text.
 */
public class Dimensions {
	private String height;
	private String length;
	private String width;
	private String weight;
	private String weightUnits;

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getWeightUnits() {
		return weightUnits;
	}
}
