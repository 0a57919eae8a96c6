package com.talritor.sm.models;

/**
 * is_impersonating is only present for an impersonated session, so it stays null otherwise.
 */
public class LoginResponse {
    public String auth_token;
    public String account_number;
    public Boolean is_impersonating;
}
