package com.talritor.sm.models;

/**
 * The empty JSON object that write calls answer with.
 */
public class EmptyResponse {
}
