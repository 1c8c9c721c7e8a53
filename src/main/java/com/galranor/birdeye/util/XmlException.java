package com.galranor.birdeye.util;

public class XmlException extends RuntimeException {

	String xml;

	public XmlException(String xml, Throwable x) {
		super(extractMessage(xml), x);
		this.xml = xml;
	}

	/**
	 * Returns the text between the first Message tags, or "" when either tag is missing or the
	 * closing tag comes first.
	 */
	private static String extractMessage(String xml) {
		String message = "";
		int start = xml.indexOf("<Message>");
		int end = xml.indexOf("</Message>");
		if (start >= 0 && end > start) {
			// 9 is the length of "<Message>".
			message = xml.substring(start + 9, end);
		}
		return message;
	}

	public String getXml() {
		return xml;
	}

}
