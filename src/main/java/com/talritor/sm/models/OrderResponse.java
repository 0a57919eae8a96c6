package com.talritor.sm.models;

import java.util.List;

import app.model.Shelf;

/**
 * One ordered item. date is only sent for goods in stock.
 */
public class OrderResponse {
    public String title;
    public int quant;
    public float price;
    public float comission;
    public float total_price;
    public String date;
    public List<Shelf> parameters;
}
