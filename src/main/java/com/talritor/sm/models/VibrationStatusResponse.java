package com.talritor.sm.models;

/**
 * status 1 means on; any other value means off.
 */
public class VibrationStatusResponse {
    public int status;
}
