package com.veldevan.mhub.mprofiler;

/**
 * Outcome of one MProfilerRestClient call: an error or the response body.
 */
public class MProfilerResponse {

    private MProfilerError error;
    private String responseJson;

    public MProfilerResponse(MProfilerError error, String responseJson) {
        this.error = error;
        this.responseJson = responseJson;
    }

    public MProfilerError getError() {
        return error;
    }

    public String getResponseJson() {
        return responseJson;
    }
}
