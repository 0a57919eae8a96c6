package com.talritor.sm.models;

/**
 * Both ends are seconds since midnight.
 */
public class SendingIntervalResponse {
    public int start_sending;
    public int end_sending;
}
