/*
 * Conditionally adds a "locale" request header that holds the device's default locale in
 * hyphenated form. The header is sent only when one of the supplied header maps names that locale
 * as a key or a value. The two overloads apply the same matching, one writing to an
 * HttpURLConnection and one to an httpclientandroidlib HttpRequest.
 */
package com.elrovel.service;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpRequest;

import com.elrovel.config.Config;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RequestHelper {
    public static void addLocaleHeader(HttpURLConnection connection, ArrayList<HashMap<String, String>> headers){
        if(headers!=null){
            // Locale.toString gives a form like en_US, and replacing the underscores yields en-US,
            // which is the form both compared and sent.
            String locale= Locale.getDefault().toString().replaceAll("_", "-");
            for(HashMap<String, String> header : headers){
                if(header.size()>0){
                    for(String nameHeader : header.keySet()){
                        String value=header.get(nameHeader);
                        // The match is case-insensitive on either side of an entry, so
                        // {"en-US":"x"} and {"x":"EN-US"} both qualify.
                        if(nameHeader.equalsIgnoreCase(locale)||value.equalsIgnoreCase(locale)){
                            if(Config.NEED_LOG){
                                Log.d("Locale", "set Locale:" + locale);
                            }
                            connection.setRequestProperty("locale", locale);
                            // Stops at the first match, so the header is set at most once. With
                            // null headers or no match, the request is left untouched.
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void addLocaleHeader(HttpRequest request, ArrayList<HashMap<String, String>> headers){
        if(headers!=null){
            String locale= Locale.getDefault().toString().replaceAll("_", "-");
            for(HashMap<String, String> header : headers){
                if(header.size()>0){
                    for(String nameHeader : header.keySet()){
                        String value=header.get(nameHeader);
                        if(nameHeader.equalsIgnoreCase(locale)||value.equalsIgnoreCase(locale)){
                            if(Config.NEED_LOG){
                                Log.d("Locale", "set Locale:" + locale);
                            }
                            request.addHeader("locale", locale);
                            return;
                        }
                    }
                }
            }
        }
    }
}
