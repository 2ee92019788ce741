/*
 * Holds the settings that are filled through the nested Builder. Each setter writes one field and
 * returns the builder, so the calls can be chained.
 */
package com.veldevan.mhub.mprofiler;

/**
 * Where and how geofencing batches are sent; stored as JSON in the default preferences.
 */
public class MProfilerConfiguration {

    public String apiKey;
    /**
     * MProfilerConnection.sendMessageBatch sends nothing when this is null or empty.
     */
    public String serviceURL;
    public String serviceProvider;
    public String wpiURL;
    public String wpiUser;
    public String wpiPassword;
    public String templateID;

    /**
     * The builder starts from an empty configuration, so any field that is never set stays null.
     */
    public static class Builder {
        private final MProfilerConfiguration configuration = new MProfilerConfiguration();

        public Builder apiKey(String apiKey) {
            configuration.apiKey = apiKey;
            return this;
        }

        public Builder serviceURL(String serviceURL) {
            configuration.serviceURL = serviceURL;
            return this;
        }

        public Builder serviceProvider(String serviceProvider) {
            configuration.serviceProvider = serviceProvider;
            return this;
        }

        public Builder wpiURL(String wpiURL) {
            configuration.wpiURL = wpiURL;
            return this;
        }

        public Builder wpiUser(String wpiUser) {
            configuration.wpiUser = wpiUser;
            return this;
        }

        public Builder wpiPassword(String wpiPassword) {
            configuration.wpiPassword = wpiPassword;
            return this;
        }

        public Builder templateID(String templateID) {
            configuration.templateID = templateID;
            return this;
        }

        /**
         * Returns the same instance every time, so setter calls made after build still change the
         * configuration that was returned.
         */
        public MProfilerConfiguration build() {
            return configuration;
        }
    }
}
