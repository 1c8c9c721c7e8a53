/*
 * Receives WebTask's result: the page body or exception text.
 */
package com.galranor.birdeye.junk;

public interface WebTaskCallback {
    void process(String retrievedPage);
}
