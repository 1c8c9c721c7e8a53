/*
 * A callback that takes a string result; OfferJsonProcessor reads it as a count.
 */
package com.galranor.birdeye.model;

public interface DocumentProcessor {
    void process(final String result);
}
