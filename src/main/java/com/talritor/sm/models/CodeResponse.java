package com.talritor.sm.models;

/**
 * A new one-time code.
 */
public class CodeResponse {
    public String code;
}
