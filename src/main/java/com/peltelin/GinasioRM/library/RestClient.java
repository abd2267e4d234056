/*
 * Sends GET and JSON POST requests through the loopj async HTTP client, adding the content type,
 * language and bearer token headers before each call. The language is chosen once from the device
 * locale and cached in lang, while currentToken is read on every request. Responses reach callers
 * only through the handler passed in.
 */
package com.peltelin.GinasioRM.library;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * One static client is shared by every request, so headers added to it stay for all later calls
 * (the Authorization header until a request is made with an empty currentToken).
 */
public class RestClient {

    public static final String TAG = "RESTCLIENT";
    public static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * When lang is already set it is used as is; otherwise the default locale string is mapped by
     * substring to one of three tags and stored. Example: a device locale of "en_US" contains
     * "en", so lang becomes "en_GB", while "fr_FR" matches none and falls back to "pt_PT".
     */
    public static AsyncHttpClient getInstance()
    {
        String _lang = Locale.getDefault().toString();
        if (!lang.equals("")) _lang = lang;
        else {
            if(_lang.contains("pt"))        _lang = "pt_PT";
            else if(_lang.contains("en"))   _lang = "en_GB";
            else if(_lang.contains("es"))   _lang = "es_ES";
            else                            _lang = "pt_PT";
            lang = _lang;
        }

        if(client == null)
            client = new AsyncHttpClient();
        return client;
    }
    public Context context;

    /**
     * Set on the first getInstance call unless assigned beforehand; once it is non-empty, later
     * locale changes are not picked up.
     */
    public static String lang = "";
    public static String currentToken = "";
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        // An empty currentToken removes the Authorization header an earlier request set on the
        // shared client.
        client.addHeader("Content-type", "application/json");

        client.addHeader("Accept-Language", lang);
        if(!currentToken.equals("")) client.addHeader("Authorization", "Bearer " + currentToken);
        else client.removeHeader("Authorization");
        // Both the URL and the params are written to the log.
        Log.i(TAG, "get: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());
        // The relative url is prefixed with Constants.BASE_URL.
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson(Context context, String url, StringEntity json, AsyncHttpResponseHandler responseHandler){
        client = getInstance();
        client.addHeader("Content-type", "application/json");
        client.addHeader("Accept-Language", lang);
        if(!currentToken.equals("")) client.addHeader("Authorization", "Bearer " + currentToken);
        else client.removeHeader("Authorization");
        // The request is queued first, and the body is read back for the log afterward.
        client.post(context, getAbsoluteUrl(url), json, "application/json", responseHandler);
        Log.i(TAG, "postJson: " + getAbsoluteUrl(url));
        try {
            Log.i(TAG, "json: " + EntityUtils.toString(json));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void postJson(Context context, String baseUrl, String url ,StringEntity json, AsyncHttpResponseHandler responseHandler){
        client = getInstance();
        client.addHeader("Content-type", "application/json");
        client.addHeader("Accept-Language", lang);
        if(!currentToken.equals("")) client.addHeader("Authorization", "Bearer " + currentToken);
        else client.removeHeader("Authorization");
        // Here the caller supplies the base, so baseUrl + url is requested instead of the
        // Constants.BASE_URL prefix.
        client.post(context, baseUrl + url, json, "application/json", responseHandler);
        Log.i(TAG, "postJson: " + getAbsoluteUrl(url));
        try {
            Log.i(TAG, "json: " + EntityUtils.toString(json));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses plain string concatenation, so url must carry any separator the base lacks.
     */
    private static String getAbsoluteUrl(String url)
    {
        Log.i("URL", Constants.BASE_URL + url);
        return Constants.BASE_URL + url;
    }

}
