/*
 * Unchecked, so it passes through methods without throws clauses and keeps its cause.
 */
package com.galranor.birdeye.util;

/**
 * An error whose message is meant for the user; MainActivity shows it on the page.
 */
public class MessageException extends RuntimeException {

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

}
