package com.veldevan.aftermarket.apiclient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Signs in at the server's /token endpoint (OAuth password grant). Runs on the calling thread.
 */
public class AuthenticationApi {

    /**
     * On success the result is the AuthToken the server sent.
     */
    public ServiceResponse authenticate(String username, String password, String server) {
        ServiceResponse response = new RestClient().authenticate(username, password, server);
        if (response.isSuccess()) {
            try {
                response.result = new Gson().fromJson(response.json, AuthToken.class);
                if (response.result == null)
                    response.error = ServiceError.NO_DATA;
            } catch (JsonParseException e) {
                response.result = null;
                response.error = ServiceError.PARSE_ERROR;
            }
        }
        return response;
    }
}
