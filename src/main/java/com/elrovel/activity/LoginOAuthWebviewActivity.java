package com.elrovel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.service.Command;
import com.elrovel.service.commands.LoginWithOAuthCommand;
import com.elrovel.service.commands.UserInfoCommand;

import java.util.ArrayList;

/**
 * OAuth sign-in: the identity server's login form in a WebView. The redirect to the configured
 * redirect URL carries the code, which is exchanged for tokens; after the user info is read the
 * startup chain of SplashScreenActivity goes on to the main page, with any shared files.
 */
public class LoginOAuthWebviewActivity extends BaseActivity {

    private WebView webView;
    private long loginRequestId = -1;
    private long userInfoRequestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_oauth_webview_activity);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(ServerUrls.getUrlOauthRedirect())) {
                    return false;
                }
                String code = Uri.parse(url).getQueryParameter(LoginWithOAuthCommand.EXTRA_CODE);
                if (code != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(LoginWithOAuthCommand.EXTRA_CODE, code);
                    loginRequestId = ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .executeCommand(LoginWithOAuthCommand.ACTION, bundle, true);
                }
                return true;
            }
        });
        loadLoginForm();
    }

    private void loadLoginForm() {
        webView.loadUrl(Uri.parse(ServerUrls.getUrlOauthWebviewLogin()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", ServerUrls.getOauthClientId())
                .appendQueryParameter("redirect_uri", ServerUrls.getUrlOauthRedirect())
                .appendQueryParameter("scope", ServerUrls.getOauthScope())
                .build().toString());
    }

    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle data) {
        super.onServiceResult(requestId, intent, resultCode, data);
        ElrovelApplication app = ElrovelApplication.getApplication();
        if (requestId == loginRequestId && resultCode == Command.RESULT_SUCCESSFUL) {
            loginRequestId = -1;
            userInfoRequestId = app.getCommandProcessExecutorHelper().executeCommand(UserInfoCommand.ACTION, new Bundle(), true);
        } else if (requestId == userInfoRequestId && resultCode == Command.RESULT_SUCCESSFUL) {
            userInfoRequestId = -1;
            Intent splash = new Intent(this, SplashScreenActivity.class);
            ArrayList<String> files = getIntent().getStringArrayListExtra(SplashScreenActivity.FILES_PATHS_TO_SHARE);
            if (files != null) {
                splash.setAction(Intent.ACTION_SEND).putStringArrayListExtra(SplashScreenActivity.FILES_PATHS_TO_SHARE, files);
            }
            startActivity(splash);
            finish();
        } else if ((requestId == loginRequestId || requestId == userInfoRequestId) && resultCode == Command.RESULT_FAILURE) {
            loginRequestId = -1;
            userInfoRequestId = -1;
            app.handleErrors(this, intent.getAction(), data);
            loadLoginForm();
        }
    }
}
