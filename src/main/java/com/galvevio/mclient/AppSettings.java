package com.galvevio.mclient;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's settings, loaded from <app URL>Libra.Web.AppSettings.aspx. URL values are paths
 * relative to the app URL; the getters return full URLs.
 */
public class AppSettings {
    private MyApp myApp;
    private JSONObject settings;

    public AppSettings(MyApp myApp) {
        this.myApp = myApp;
    }

    public void initialize(final ICheckResultListener resultListener) {
        String url = myApp.getAppUrl() + "Libra.Web.AppSettings.aspx";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.has("LoginUrl") || !response.has("SessionQueryStringName")) {
                            resultListener.callback(false, "应用设置无效：" + response.toString());

                            return;
                        }

                        settings = response;

                        resultListener.callback(true, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        resultListener.callback(false, "VolleyError: " + error);
                    }
                });

        myApp.addRequest(jsonObjectRequest);
    }

    public Boolean getIsValid() {
        return settings != null;
    }

    private String getUrl(String name) {
        return myApp.getAppUrl() + settings.optString(name);
    }

    public String getMenusUrl() {
        return getUrl("MenusUrl");
    }

    public String getSessionQueryStringName() {
        return settings.optString("SessionQueryStringName");
    }

    public Boolean getPasswordMd5Preprocessed() {
        return settings.optBoolean("PasswordMd5Preprocessed");
    }

    public String getPasswordMd5Salt() {
        return settings.optString("PasswordMd5Salt");
    }

    public String getLoginUrl() {
        return getUrl("LoginUrl");
    }

    public String getLogoutUrl() {
        return getUrl("LogoutUrl");
    }

    public String getGetScalarsUrl() {
        return getUrl("GetScalarsUrl");
    }

    public String getApiWriteBlobUrl() {
        return getUrl("ApiWriteBlobUrl");
    }

    public String getApiBatchWriteUrl() {
        return getUrl("ApiBatchWriteUrl");
    }

    public String getAddUploadTempFileOperationId() {
        return settings.optString("AddUploadTempFileOperationId");
    }

    public String getFramePageUrl() {
        return getUrl("FramePageUrl");
    }
}
