/*
 * The member's account balance and offers amount, both as floats.
 */
package com.talritor.sm.models;

public class FinancesResponse {
    public float account_balance;
    public float offers_amount;
}
