package com.talritor.sm.models;

import java.util.List;

/**
 * A purchase with the member's goods from it that are in stock.
 */
public class PurchaseResponse {
    public String purchase_title;
    public List<OrderResponse> order;
}
