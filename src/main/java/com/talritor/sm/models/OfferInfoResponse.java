package com.talritor.sm.models;

import java.util.List;

/**
 * result 1 means the offer no longer stands. accept_date is only present once the offer has been
 * accepted, and account_balance may be missing.
 */
public class OfferInfoResponse {
    public int result;
    public String purchase_title;
    public String offer_date;
    public String accept_date;
    public String org;
    public float price;
    public float comission;
    public float total_price;
    public Float account_balance;
    public List<OrderResponse> order;
}
