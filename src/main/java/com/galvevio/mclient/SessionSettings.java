/*
 * Holds the login session and the menu list fetched for it, using Volley JSON requests queued on
 * the application. login posts credentials, MD5-hashed with a salt when the app settings ask for
 * it, and initialize re-checks an existing session token; on success both store the session and
 * then call initializeMenus, whose response decides the result the listener gets. logout sends the
 * application's stored session to the logout URL and clears it when the server answers with an
 * empty object. Outcomes, including JSON and network errors, are delivered through a single
 * ICheckResultListener callback per call.
 */
package com.galvevio.mclient;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionSettings {
    /**
     * Set only after the server accepts a session in initialize or login, and cleared to an empty
     * string by a successful logout; null until then.
     */
    private String session;
    /**
     * Menu array from the last successful menu request; null until initializeMenus succeeds.
     */
    private JSONArray menus;
    private MyApp myApp;

    public SessionSettings(MyApp myApp) {
        this.myApp = myApp;
    }

    public String getSession() {
        return session;
    }

    public JSONArray getMenus() {
        return menus;
    }

    /**
     * The token is posted to CheckSession under the app URL; only a response whose Result is true
     * adopts it, and the listener hears nothing until the menu request that follows finishes.
     */
    public void initialize(final String _session, final ICheckResultListener resultListener) {
        String url = myApp.getAppUrl() + "Libra.Web.Authentication.CheckSession.aspx";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Session", _session);
        } catch (JSONException e) {
            resultListener.callback(false, "JSON error: " + e.getMessage());

            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without Result counts as failure, and its JSON text is
                            // passed back as the brief.
                            if (!response.has("Result")) {
                                resultListener.callback(false, response.toString());

                                return;
                            }

                            boolean result = response.getBoolean("Result");

                            if (result) {
                                // The field is set before the menus are fetched because
                                // initializeMenus builds its query from it.
                                session = _session;

                                myApp.setSession(_session);

                                initializeMenus(resultListener);
                            } else {
                                resultListener.callback(false, response.toString());
                            }
                        } catch (JSONException e) {
                            resultListener.callback(false, "JSON error: " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        resultListener.callback(false, "VolleyError: " + error.getMessage());
                    }
                });

        myApp.addRequest(jsonObjectRequest);
    }

    private void initializeMenus(final ICheckResultListener resultListener) {
        String menuUrl = myApp.getAppSettings().getMenusUrl();

        // Adds the session as a query parameter, picking the separator by whether the URL already
        // has a query: a URL ending in /menus gets ?name=token, while one ending in /menus?a=1
        // gets &name=token.
        menuUrl += menuUrl.contains("?") ? "&" : "?";

        menuUrl += myApp.getAppSettings().getSessionQueryStringName() + "=" + session;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, menuUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Only a menus key counts as success; this is where login and
                            // initialize report true.
                            if (response.has("menus")) {
                                menus = response.getJSONArray("menus");

                                resultListener.callback(true, null);
                            } else {
                                resultListener.callback(false, response.toString());
                            }
                        } catch (JSONException e) {
                            resultListener.callback(false, "JSON error: " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        resultListener.callback(false, "VolleyError: " + error.getMessage());
                    }
                });

        myApp.addRequest(jsonObjectRequest);
    }

    public void login(String strLoginName, String strPassword, final ICheckResultListener resultListener) {
        AppSettings appSettings = myApp.getAppSettings();

        // When enabled, the password sent is the lowercase hex MD5 of the password followed by the
        // salt, replacing the typed text in the request.
        if (appSettings.getPasswordMd5Preprocessed()) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                byte[] byteData = messageDigest.digest((strPassword + appSettings.getPasswordMd5Salt()).getBytes("UTF-8"));

                StringBuilder sb = new StringBuilder(byteData.length * 2);

                for (byte element : byteData) {
                    // Masks to the range 0 to 255 and pads values below 16 so each byte gives two
                    // digits: byte 0x0A becomes 0a and byte -1 becomes ff, so the 16-byte digest
                    // yields 32 characters.
                    int v = element & 0xFF;

                    if (v < 16) {
                        sb.append("0");
                    }

                    sb.append(Integer.toHexString(v));
                }

                strPassword = sb.toString();
            } catch (Exception ex) {
                resultListener.callback(false, ex.getMessage());

                return;
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LoginName", strLoginName);
            jsonObject.put("Password", strPassword);
            jsonObject.put("Medium", "App");
        } catch (Exception e) {
            resultListener.callback(false, e.getMessage());

            return;
        }

        String loginUrl = appSettings.getLoginUrl();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, loginUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server reports failure with an exception key and a brief
                            // message; any other reply must carry Session, and a missing one lands
                            // in the catch.
                            if (response.has("exception")) {
                                resultListener.callback(false, response.getString("brief"));
                            } else {
                                session = response.getString("Session");

                                // The session is stored and saved before the menus load, so it
                                // stays saved even if the menu request then fails.
                                myApp.setSession(session);
                                myApp.save();

                                initializeMenus(resultListener);

                                return;
                            }
                        } catch (Exception e) {
                            resultListener.callback(false, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        resultListener.callback(false, error.getMessage());
                    }
                });

        myApp.addRequest(jsonObjectRequest);
    }

    public void logout(final ICheckResultListener resultListener) {
        // Reads the application's copy, so logout works even when this object's field is still
        // null.
        String session = myApp.getSession();

        // With no stored session, logout reports success at once without sending a request.
        if (session == null || session.length() == 0) {
            resultListener.callback(true, "没有历史会话");

            return;
        }

        AppSettings appSettings = myApp.getAppSettings();

        String url = appSettings.getLogoutUrl() + (appSettings.getLogoutUrl().contains("?") ? "&" : "?") +
                appSettings.getSessionQueryStringName() + "=" + session;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // An empty JSON object is the success reply; the session is cleared to
                            // an empty string in both places and saved before the listener is
                            // told.
                            if (response.length() == 0) {
                                myApp.setSession("");
                                SessionSettings.this.session = "";
                                myApp.save();

                                resultListener.callback(true, "");

                                return;
                            } else {
                                resultListener.callback(false, response.toString());
                            }
                        } catch (Exception e) {
                            resultListener.callback(false, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        resultListener.callback(false, error.getMessage());
                    }
                });

        myApp.addRequest(jsonObjectRequest);
    }
}
