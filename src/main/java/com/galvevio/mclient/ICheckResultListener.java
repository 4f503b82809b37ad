/*
 * Yes/no result plus a message; ConfigActivity shows the message when success is false.
 */
package com.galvevio.mclient;

public interface ICheckResultListener {
    public void callback(Boolean success, String errorMsg);
}
