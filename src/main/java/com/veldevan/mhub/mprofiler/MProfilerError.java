package com.veldevan.mhub.mprofiler;

import com.google.gson.Gson;

/**
 * An error of the MProfiler service (its JSON body) or of the connection. ServerTimestamp is the
 * server's Date header, if any.
 */
public class MProfilerError {

    public String Code;
    public String Message;
    public String ServerTimestamp;

    public MProfilerError(String code, String message) {
        this.Code = code;
        this.Message = message;
    }

    /**
     * @return null when the text holds no error object; malformed JSON throws JsonParseException
     */
    public static MProfilerError fromJSON(String json) {
        return new Gson().fromJson(json, MProfilerError.class);
    }
}
