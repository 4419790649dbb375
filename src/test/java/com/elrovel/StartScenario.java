/*
 * Drives the app from its launcher through the welcome page, the OAuth login, the wizard and the
 * start page, against a test server that first receives four photos and a text document for USER.
 * Each screen is saved as a PNG by show, in the folder named by the elrovel.screens property. The
 * start page is shot only after its menu, its latest-document title and its first gallery
 * thumbnail have loaded.
 */
package com.elrovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovel.activity.LoginOAuthWebviewActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.activity.SplashScreenActivity;
import com.elrovel.activity.WelcomePageActivity;
import com.elrovel.activity.WizardActivity;
import com.elrovel.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;


/**
 * What the start command runs (not part of the test suite): the server stand-in with the user ann,
 * some photos and a document, then the app from its launcher as a new user takes it, printing and
 * saving each screen.
 */
@RunWith(ElrovelTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScenario extends AppTestSupport {

    @Test
    public void startTheApp() throws Exception {
        int[] colours = {0xff0000, 0xffc800, 0x00ff00, 0x0000ff};
        for (int i = 0; i < colours.length; i++) {
            // Photo i is dated i minutes before now, so photo0 is the newest and photo3 the
            // oldest, three minutes back.
            server.putFile(USER, "/Files/Photos/photo" + i + ".png", png(colours[i], 320, 240), new Date(System.currentTimeMillis() - i * 60000L));
        }
        server.putFile(USER, "/Files/Documents/report.txt", "Quarterly report".getBytes("UTF-8"), new Date());

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity welcome = next(splash, WelcomePageActivity.class).get();
        show(welcome, "welcome");
        welcome.findViewById(R.id.welcome_page_start_button).performClick();

        LoginOAuthWebviewActivity login = next(welcome, LoginOAuthWebviewActivity.class).get();
        WebView webView = login.findViewById(R.id.webview);
        System.out.println("Login page loads " + shadowOf(webView).getLastLoadedUrl());
        show(login, "login");
        // The form is posted outside the WebView, and the redirect it returns is handed to the
        // page's WebViewClient, so the app sees it as if the WebView had followed it.
        String redirect = postLoginForm(USER, PASSWORD, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);

        // After login the app passes through the splash screen again before the wizard opens.
        Activity wizard = next(next(login, SplashScreenActivity.class).get(), WizardActivity.class).get();
        show(wizard, "wizard");
        MainPageActivity main = finishWizard(wizard, R.id.wizard_page_one_cancel_button).get();
        GridView menu = main.findViewById(R.id.menu_gridview);
        TextView document = main.findViewById(R.id.recent_document_title);
        ViewGroup gallery = main.findViewById(R.id.infiniteGallery);
        // Drawables loaded from one resource share a ConstantState, so comparing it tells a
        // gallery child that still shows the placeholder from one whose thumbnail has loaded.
        Drawable.ConstantState placeholder = main.getResources().getDrawable(R.drawable.gallery_default_thumbnail).getConstantState();
        waitFor("the start page", () -> menu.getAdapter() != null && document.getText().length() > 0
                && ((ImageView) gallery.getChildAt(0)).getDrawable().getConstantState() != placeholder);
        StringBuilder entries = new StringBuilder();
        // A GridView's children are only the cells laid out, so entries lists the menu items that
        // are visible.
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.append(" [").append(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText()).append(']');
        }
        System.out.println("Start page menu:" + entries + "; latest document: " + document.getText());
        show(main, "main");
    }


    /** Prints which screen shows and saves a screenshot of it. */
    private static void show(Activity activity, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so the screenshot waits until the
        // decor view has been laid out.
        waitFor("layout", () -> activity.getWindow().getDecorView().getWidth() > 0);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The default matches the one StartApp sets, so running the scenario without StartApp
        // still writes to target/screens.
        File file = new File(System.getProperty("elrovel.screens", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (screenshot " + file + ")");
    }
}
