package com.talritor.sm.models;

/**
 * num is the id of the linked offer, purchase, question or support thread, as text.
 */
public class MessagePayloadResponse {
    public String num;
    public String text;
}
