/*
 * Groups the in-stock purchases by warehouse_id.
 */
package com.talritor.sm.models;

import java.util.List;

public class OrderInStockResponse {
    public long warehouse_id;
    public List<PurchaseResponse> purchases;
}
