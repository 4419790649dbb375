package com.elrovel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elrovel.activity.LoginOAuthWebviewActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.activity.SplashScreenActivity;
import com.elrovel.activity.WelcomePageActivity;
import com.elrovel.activity.WizardActivity;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.UserSettings;
import com.elrovel.settings.Settings;
import com.elrovel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.Interceptor;

/**
 * Base of the app's tests: a fresh server stand-in on the port config.xml names, with the user
 * ann, and the steps a user takes, driven through the app's own activities.
 */
public abstract class AppTestSupport {

    protected static final String USER = "ann";
    protected static final String PASSWORD = "secret1";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        server.addUser(USER, PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the given one started, once it has started one, built and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getName() + " but " + started[0].getComponent().getClassName() + " was started");
        }
        return (ActivityController<T>) Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Posts the stand-in's login form as the WebView would and returns the redirect it answers. */
    protected String postLoginForm(String user, String password, String formUrl) throws Exception {
        URL url = new URL(formUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String query = url.getQuery() == null ? "" : url.getQuery() + "&";
        try (OutputStream out = connection.getOutputStream()) {
            out.write((query + "username=" + URLEncoder.encode(user, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    /**
     * A first start as a user makes it: the welcome page, its Start button, the login form posted
     * with the given credentials; returns the login page once it has the redirect.
     */
    protected ActivityController<LoginOAuthWebviewActivity> signIn(String user, String password) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity welcome = next(splash, WelcomePageActivity.class).get();
        welcome.findViewById(R.id.welcome_page_start_button).performClick();
        ActivityController<LoginOAuthWebviewActivity> login = next(welcome, LoginOAuthWebviewActivity.class);
        WebView webView = login.get().findViewById(R.id.webview);
        String redirect = postLoginForm(user, password, shadowOf(webView).getLastLoadedUrl());
        assertNotNull("no redirect from the login form", redirect);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        return login;
    }

    /** Signs ann in and returns the wizard that her first start shows. */
    protected Activity openWizard() throws Exception {
        Activity splash = next(signIn(USER, PASSWORD).get(), SplashScreenActivity.class).get();
        return next(splash, WizardActivity.class).get();
    }

    /** Leaves the wizard's first page by the given button, then its last by Done: the main page. */
    protected static ActivityController<MainPageActivity> finishWizard(Activity wizard, int button) {
        wizard.findViewById(button).performClick();
        waitFor("wizard page two", () -> wizard.findViewById(R.id.wizard_page_two_done_button) != null);
        wizard.findViewById(R.id.wizard_page_two_done_button).performClick();
        return next(wizard, MainPageActivity.class);
    }

    /** Signs ann in and returns the main page, skipping camera upload in the wizard. */
    protected ActivityController<MainPageActivity> openMainPage() throws Exception {
        return finishWizard(openWizard(), R.id.wizard_page_one_cancel_button);
    }

    /** The activity built again from its saved state, parcelled as when the process is killed in the background. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T restoreAfterProcessDeath(ActivityController<T> controller) {
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        Class<T> type = (Class<T>) controller.get().getClass();
        return Robolectric.buildActivity(type, controller.getIntent()).setup(parceled(saved).readBundle(type.getClassLoader())).get();
    }

    /** A one-colour PNG image. */
    protected static byte[] png(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The item written to a parcel and the parcel set to be read back, as saved state is. */
    protected static Parcel parceled(Parcelable item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    /** The child of a list or grid inside the given view that shows the text, or the view itself. */
    protected static View cellShowing(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cellShowing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return view instanceof AbsListView ? ((ViewGroup) view).getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    /** Puts the interceptor in the app's HTTP client, where the network between app and server is. */
    protected static void intercept(Interceptor interceptor) throws Exception {
        ElrovelApplication app = ElrovelApplication.getApplication();
        Field client = ElrovelApplication.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(app, app.getOkHttpClient().newBuilder().addInterceptor(interceptor).build());
    }

    /** The signed-in user's settings row. */
    protected static UserSettings userSettings() throws Exception {
        ElrovelApplication app = ElrovelApplication.getApplication();
        return app.getDatabaseHelper().getUserSettingsDao().queryForEq("userName", Settings.getUserSub(app)).get(0);
    }
}
