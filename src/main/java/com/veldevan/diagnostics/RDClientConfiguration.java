/*
 * Holds the base URL, user name and password as final fields, filled once from a Builder. Each
 * Builder setter stores its value and returns the builder for chaining. build copies the current
 * values, so later changes to the builder leave a built configuration unchanged, and any value
 * never set stays null.
 */
package com.veldevan.diagnostics;

/**
 * Where RDRestClient sends its requests and the Basic credentials it sends with them.
 */
public class RDClientConfiguration {
    private final String baseUrl;
    private final String username;
    private final String password;

    private RDClientConfiguration(Builder builder) {
        baseUrl = builder.baseUrl;
        username = builder.username;
        password = builder.password;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private String baseUrl;
        private String username;
        private String password;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public RDClientConfiguration build() {
            return new RDClientConfiguration(this);
        }
    }
}
