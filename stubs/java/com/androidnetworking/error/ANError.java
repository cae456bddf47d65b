/* Stand-in for Fast Android Networking's error (see com.androidnetworking.AndroidNetworking). */
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorDetail;
    private final String errorBody;

    public ANError(String message, String errorDetail, String errorBody) {
        super(message);
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
