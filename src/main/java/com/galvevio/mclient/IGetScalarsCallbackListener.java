/*
 * Single-method callback delivering a map of string keys to string values.
 */
package com.galvevio.mclient;

import java.util.HashMap;

public interface IGetScalarsCallbackListener {
    public void callback(HashMap<String, String> result);
}
