/*
 * Holds a fee rule: a product type name and a product group to match against, a fee rate, and a
 * minimum fee. The constructor sets all four values, and setters can change each one later.
 * Nothing here applies the rule, so the way the rate and the minimum combine is left to the
 * callers.
 */
package com.galranor.birdeye.model;

public class CategoryRate {
    private String matchProductTypeName;
    private String matchProductGroup;
    private double feeRate;
    private double feeMinimum;

    public CategoryRate(String matchProductTypeName, String matchProductGroup, double feeRate, double feeMinimum) {
        this.matchProductTypeName = matchProductTypeName;
        this.matchProductGroup = matchProductGroup;
        this.feeRate = feeRate;
        this.feeMinimum = feeMinimum;
    }

    public String getMatchProductTypeName() {
        return matchProductTypeName;
    }

    public void setMatchProductTypeName(String matchProductTypeName) {
        this.matchProductTypeName = matchProductTypeName;
    }

    public String getMatchProductGroup() {
        return matchProductGroup;
    }

    public void setMatchProductGroup(String matchProductGroup) {
        this.matchProductGroup = matchProductGroup;
    }

    public double getFeeRate() {
        return feeRate;
    }

    public void setFeeRate(double feeRate) {
        this.feeRate = feeRate;
    }

    public double getFeeMinimum() {
        return feeMinimum;
    }

    public void setFeeMinimum(double feeMinimum) {
        this.feeMinimum = feeMinimum;
    }
}
