/*
 * Gives JavaScript in BrowserActivity's web view two native features through @JavascriptInterface
 * methods: barcode scanning and one-shot location. Each method takes the name of a JavaScript
 * callback and first checks the permissions it needs. When those are missing,
 * MyApp.canRequestPermissions decides whether the feature is blocked for now. scan pushes the
 * callback name on a stack and starts the ZXing scanner; PopScanCallback takes names back off in
 * reverse order. locate creates a new AMap client whose LocationListener builds a JSON result,
 * hands it to callbackBrowser on the UI thread, and then destroys the client.
 */
package com.galvevio.mclient;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Stack;

import org.json.JSONObject;

public class JavascriptBridge {
    private BrowserActivity activity;
    /**
     * Callback names of started scans, newest on top; each scan() that reaches the scanner pushes
     * exactly one entry.
     */
    private Stack<String> scanCallbacks;
    public JavascriptBridge(BrowserActivity activity){
        this.scanCallbacks = new Stack<String>();
        this.activity = activity;
    }

    /**
     * Removes and returns the newest name. Stack.pop throws EmptyStackException when no scan is
     * pending.
     */
    public String PopScanCallback(){
        return this.scanCallbacks.pop();
    }

    @JavascriptInterface
    public void scan(String callbackName, String param){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            MyApp app = (MyApp)activity.getApplication();
            // A non-zero result is treated as a block: its value is shown in the toast as a number
            // of hours and the scan is not started.
            int hours = app.canRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
            if(hours != 0){
                Toast.makeText(activity, String.format("已拒绝权限申请，本功能暂不可用，%d小时后可再次申请权限",hours), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The name is pushed before the scanner starts, so it is already on the stack when the
        // scan result comes back.
        scanCallbacks.push(callbackName);
        //扫码
        new IntentIntegrator(this.activity).initiateScan();
    }

    @JavascriptInterface
    public void locate(String callbackName, String param){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            MyApp app = (MyApp)activity.getApplication();
            // Same blocking rule as in scan. Unlike scan, locate then asks for both location
            // permissions with request code 0.
            int hours = app.canRequestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
            if(hours != 0){
                Toast.makeText(activity, String.format("已拒绝权限申请，本功能暂不可用，%d小时后可再次申请权限",hours), Toast.LENGTH_LONG).show();
                return;
            }

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // A new client is created for every call. Its listener destroys it after the first
        // callback, so each locate call yields one result.
        AMapLocationClient locationClient = new AMapLocationClient(activity);
        LocationListener locationListener = new LocationListener(locationClient, callbackName);
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
    }

    /**
     * Carries the client to shut down and the JavaScript function to answer for one locate call.
     */
    private class LocationListener implements AMapLocationListener{
        AMapLocationClient locationClient;
        String callbackName;

        public LocationListener (AMapLocationClient locationClient, String callbackName){
            this.locationClient = locationClient;
            this.callbackName = callbackName;
        }
        @Override
        public void onLocationChanged(AMapLocation location) {
            try {
                // Declared final so the Runnable below can capture it. errorCode is 1 when no
                // location came back, 2 when AMap reported an error (its own code and info go into
                // errMsg), and 0 on success together with latitude, longitude and address.
                final JSONObject result = new JSONObject();
                if (location == null) {
                    result.put("errorCode", 1);
                    result.put("errMsg", "定位异常，返回空数据");
                } else {
                    int errorCode = location.getErrorCode();
                    if (errorCode != 0) {
                        // 定位失败, 返回错误信息
                        result.put("errorCode", 2);
                        result.put("errMsg", String.format("errorCode: %d, errorInfo: %s", errorCode, location.getErrorInfo()));
                    } else {
                        // 定位成功, 返回定位结果
                        double latitude = location.getLatitude();//获取纬度
                        double longitude = location.getLongitude();//获取经度
                        String address = location.getAddress();   //地址信息
                        result.put("errorCode", 0);
                        result.put("latitude", latitude);
                        result.put("longitude", longitude);
                        result.put("address", address);
                    }
                }

                //run on ui thread
                JavascriptBridge.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is passed to callbackBrowser as a string together with the
                        // callback name saved for this request.
                        JavascriptBridge.this.activity.callbackBrowser(LocationListener.this.callbackName, result.toString());
                    }
                });
            } catch (Exception e) {
            } finally {
                //销毁定位
                this.locationClient.onDestroy();
                // Inside finally, so the client is destroyed and released even when building or
                // posting the result throws.
                this.locationClient = null;
            }
        }
    }
}
