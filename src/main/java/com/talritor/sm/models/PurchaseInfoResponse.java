/*
 * A purchase's details, all held as text except comission, which is an int.
 */
package com.talritor.sm.models;

/**
 * comission is a whole percent.
 */
public class PurchaseInfoResponse {
    public String title;
    public String category;
    public String opened;
    public String stop;
    public String org;
    public int comission;
    public String description;
    public String discussion_link;
}
