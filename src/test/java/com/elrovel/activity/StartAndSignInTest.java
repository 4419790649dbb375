/*
 * Covers start-up and sign-in: a first launch through the welcome page, sign-in to the main page,
 * restarts with stored tokens or legacy credentials, a rejected login code, and token expiry or
 * revocation during use. Each test builds SplashScreenActivity or the login webview under
 * Robolectric and follows the started activities with next. Token state on the fake server
 * inherited from AppTestSupport is changed through expireAccessTokens and revokeTokens. Stored
 * credentials are read and written through Settings with the application context.
 */
package com.elrovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.GridView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.settings.Settings;
import com.elrovel.model.RootFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ElrovelTestRunner.class)
public class StartAndSignInTest extends AppTestSupport {

    @Test
    public void firstStartShowsWelcomePageAndItsButtonOpensLogin() {
        // With nothing stored, the splash screen goes to the welcome page rather than to login.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ActivityController<WelcomePageActivity> welcome = next(splash.get(), WelcomePageActivity.class);
        welcome.get().findViewById(R.id.welcome_page_start_button).performClick();
        next(welcome.get(), LoginOAuthWebviewActivity.class);
    }

    @Test
    public void signInReachesMainPageWithTheRootFoldersInTheMenuGrid() throws Exception {
        MainPageActivity main = openMainPage().get();
        GridView grid = main.findViewById(R.id.menu_gridview);
        waitFor("menu grid", () -> grid.getAdapter() != null);
        // the three roots, Shared and Search, padded to an even count
        assertEquals(6, grid.getAdapter().getCount());
        // Only the first three items are roots, in the order Files, Backup, Common.
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Files", "Backup", "Common"}[i], ((RootFolder) grid.getAdapter().getItem(i)).getName());
        }
    }

    @Test
    public void restartWithStoredTokensRefreshesTheTokenAndSkipsTheForm() throws Exception {
        openMainPage();
        String token = Settings.getOauthAccessToken(context());
        // Ends the running session; the next splash is still expected to reach the main page, so
        // the stored tokens must remain after this call.
        ElrovelApplication.getApplication().prepareLogout(false);

        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(splash.get(), MainPageActivity.class);
        // A different access token afterwards shows that the restart refreshed the token rather
        // than reusing the stored one.
        assertNotEquals(token, Settings.getOauthAccessToken(context()));
    }

    @Test
    public void badCodeShowsTheBadLoginMessage() throws Exception {
        ActivityController<LoginOAuthWebviewActivity> login = Robolectric.buildActivity(LoginOAuthWebviewActivity.class).setup();
        WebView webView = login.get().findViewById(R.id.webview);
        // Gives the webview client the redirect URL with a code the server will not accept, as if
        // the login page had redirected there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                ServerUrls.getUrlOauthRedirect() + "?code=not-a-code");
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context().getString(R.string.bad_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No activity is started, so a failed login stays on this page.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    @Test
    public void legacyCredentialsMigrateToOAuthAndReachTheMainPage() {
        // Stores the older credential form (username, password, remember-me) with no OAuth tokens,
        // and marks the launch as not the first.
        Settings.put(context(), Settings.IS_FIRST_LAUNCH, false);
        Settings.setUsername(context(), USER);
        Settings.setPassword(context(), PASSWORD);
        Settings.setRememberMe(context(), true);

        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The migrated user passes through the first-run wizard, which is dismissed here with
        // Cancel.
        finishWizard(next(splash.get(), WizardActivity.class).get(), R.id.wizard_page_one_cancel_button);
        assertTrue(Settings.isUserAuthorized(context()));
        // After migration the user counts as authorized and the stored password is gone.
        assertNull(Settings.getPassword(context()));
    }

    @Test
    public void commandAnswered401RefreshesTheTokenAndIsRetried() throws Exception {
        openMainPage();
        // Expired tokens make the next command's first request get a 401.
        server.expireAccessTokens();
        // A one-element array so the lambda can write the result; 0 means no answer has come yet.
        int[] result = {0};
        ElrovelApplication app = ElrovelApplication.getApplication();
        OnServiceResultListener listener = (id, intent, code, data) -> result[0] = code;
        app.getCommandProcessExecutorHelper().addWeakListener(listener);
        app.getCommandProcessExecutorHelper().executeCommand("action.ROOT_FOLDERS", new Bundle(), false);
        waitFor("root folders", () -> result[0] != 0);
        // 1 is the result expected once the token has been refreshed and the command retried.
        assertEquals(1, result[0]);
    }

    @Test
    public void invalidSessionIsToldAndLeadsBackToSignIn() throws Exception {
        MainPageActivity main = openMainPage().get();
        server.revokeTokens();
        // Navigation item 5 opens the files browser, whose request meets the revoked token.
        main.getSupportActionBar().setSelectedNavigationItem(5);
        waitFor("invalid token dialog", () -> main.getFragmentManager().findFragmentByTag("invalid_token_dialog") != null);
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("invalid_token_dialog")).dismiss();
        // Dismissing the dialog is what leads on to the login page.
        next(main, LoginOAuthWebviewActivity.class);
        assertFalse(Settings.isUserAuthorized(context()));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
