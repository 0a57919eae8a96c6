package com.talritor.sm.models;

/**
 * status 1 means subscribed; any other value means not subscribed.
 */
public class SubscriptionResponse {
    public int id;
    public String name;
    public int status;
}
