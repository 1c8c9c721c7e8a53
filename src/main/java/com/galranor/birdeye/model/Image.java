/*
 * Mutable holder of a picture's URL and its height and width, all kept as strings.
 */
package com.galranor.birdeye.model;

public class Image {
	private String URL;
	private String height;
	private String width;

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}
}
