/*
 * Holds a prepared reply. An unset status is 0, which equals RequestManager.STATUS_SUCCESS. The
 * body goes to success callbacks and the message to failure callbacks.
 */
package com.seltatra.hide.http;

class Response {
    private int status;
    private String message;
    private String body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
