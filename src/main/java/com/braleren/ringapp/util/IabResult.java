package com.braleren.ringapp.util;

/**
 * The outcome of an in-app billing operation: 0 is success, any other response a failure.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != 0;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
