package com.talritor.sm.models;

/**
 * A one-time key for opening the shop's site as the signed-in member.
 */
public class AuthorisationKeyResponse {
    public String key;
}
