package com.veldevan.aftermarket.apiclient;

public enum RequestMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT");

    private final String name;

    RequestMethod(String name) {
        this.name = name;
    }

    /**
     * The HTTP verb, as HttpURLConnection.setRequestMethod takes it.
     */
    public String getName() {
        return name;
    }
}
