package com.talritor.sm.models;

/**
 * Answer to accepting an offer. result_code 0 means accepted; any other value means refused.
 */
public class AcceptOfferResponse {
    public int result_code;
}
