/*
 * Holds the portal client's settings as immutable values built through the nested Builder. Each
 * builder setter stores one value and returns the builder for chaining, and build copies all three
 * values into a new configuration. Values that are never set stay null, and nothing is validated
 * here. A malformed base URL therefore first fails when RestClientCore passes it to HttpUrl.get
 * while building a request.
 */
package com.veldevan.portalapiclient;

public class PortalClientConfiguration {

    private final String baseUrl;
    private final String appId;
    private final String versionName;

    private PortalClientConfiguration(Builder builder) {
        baseUrl = builder.baseUrl;
        appId = builder.appId;
        versionName = builder.versionName;
    }

    /**
     * The portal's address with a trailing slash, e.g. "https://portal.example/".
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getVersionName() {
        return versionName;
    }

    public static class Builder {
        private String baseUrl;
        private String appId;
        private String versionName;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public PortalClientConfiguration build() {
            return new PortalClientConfiguration(this);
        }
    }
}
