package com.galvevio.mclient;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Posts raw bytes as the request body and hands back the reply as a string.
 */
public class BlobRequest extends StringRequest {
    private byte[] body;

    public BlobRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public String getBodyContentType() {
        return "application/octet-stream";
    }
}
