package com.veldevan.aftermarket.apiclient;

/**
 * How RestClient uses its response cache: AUTO serves a fresh cached row, NO_CACHE neither reads
 * nor writes it, FORCE_REFRESH goes to the network and stores the answer, CACHE_ONLY never goes
 * to the network.
 */
public enum ResponseMode {
    AUTO,
    NO_CACHE,
    FORCE_REFRESH,
    CACHE_ONLY
}
