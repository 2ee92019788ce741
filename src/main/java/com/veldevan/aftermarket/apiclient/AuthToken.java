package com.veldevan.aftermarket.apiclient;

/**
 * The body of a successful /token answer (OAuth password grant).
 */
public class AuthToken {
    public String access_token;
    public String token_type;
    public long expires_in;
    public String userName;
}
