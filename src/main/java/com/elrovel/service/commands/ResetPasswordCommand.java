/*
 * Builds a password-reset request. The username and email come from the intent extras, are
 * URL-encoded when non-null, and are appended as query parameters to the reset-password URL. The
 * command overrides only the URL and the request method, which is POST.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;

import com.elrovel.config.ServerUrls;
import com.elrovel.service.Command;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ResetPasswordCommand extends Command
{

    public static final String ACTION = "action.RESET_PASSWORD";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_EMAIL = "email";

    public ResetPasswordCommand(Context context, Intent intent)
    {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException
    {
        StringBuilder urlBuffer = new StringBuilder(ServerUrls.getResetPasswordUrl(context));
        // The username extra is read through get() and a cast, so a non-String value throws
        // ClassCastException; the email extra is read with getStringExtra.
        String username = (String)getIntent().getExtras().get(EXTRA_USERNAME);
        if(username != null)
        {
            try
            {
                username = URLEncoder.encode(username, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        if(email != null)
        {
            try
            {
                email = URLEncoder.encode(email, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        // Both parameters are always appended, starting with '&', directly after the string
        // getResetPasswordUrl returns; no '?' is added here.
        urlBuffer.append("&").append(EXTRA_USERNAME).append("=").append(username).append("&").append(EXTRA_EMAIL).append("=").append(email);
        return new URL(urlBuffer.toString());
    }

    @Override
    protected String getRequestMethod()
    {
        return "POST";
    }
}
