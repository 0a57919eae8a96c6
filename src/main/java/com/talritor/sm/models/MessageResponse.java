package com.talritor.sm.models;

/**
 * One item of the messages or purchases list. received has the form yyyy-MM-dd'T'HH:mm:ss.
 */
public class MessageResponse {
    public long id;
    public int type;
    public String received;
    public MessagePayloadResponse payload;
}
