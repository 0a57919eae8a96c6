package com.talritor.sm.models;

/**
 * A new one-time code. The class name keeps the API's spelling.
 */
public class CodeResponse {
    public String code;
}
