/*
 * Single-method callback that receives the MyApp application object.
 */
package com.galvevio.mclient;

public interface IAppInitialized {
    public void Callback(MyApp app);
}
