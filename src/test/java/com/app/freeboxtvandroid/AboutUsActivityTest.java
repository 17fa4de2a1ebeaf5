/*
 * Tests the about screen under Robolectric. One test starts AboutServer so the fetch succeeds,
 * then checks the toolbar, the progress bar, the HTML handed to the WebView and the Up button. The
 * other runs with no server and expects the no-data toast. It then removes the active network and
 * expects that nothing loads, so the progress bar is gone and no toast appears.
 */
package com.app.freeboxtvandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.app.fbxtv.R;
import com.sun.net.httpserver.HttpServer;

import aboutserver.AboutServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /** Lets the background fetch end and its result reach the main looper. */
    private static void awaitLoaded(AboutUsActivity activity) throws InterruptedException {
        // Polls up to 500 times 10 ms apart, about 5 s, while the progress bar shows; each idle
        // runs the main looper's queued tasks so the fetched result is applied. On timeout it
        // returns quietly and leaves the assertions to fail.
        for (int i = 0; i < 500 && activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTheFirstDescriptionInTheCustomFontAndGoesBackUp() throws Exception {
        // The server must be up before setup, because the progress bar is already visible right
        // after setupActivity; finally stops it so the port is free for the next test.
        HttpServer server = AboutServer.start();
        try {
            AboutUsActivity activity = Robolectric.setupActivity(AboutUsActivity.class);
            assertEquals("À propos", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
            awaitLoaded(activity);

            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webView))
                    .getLastLoadDataWithBaseURL();
            // The page must load the custom font from the app's assets folder.
            assertTrue(page.data.contains("url(\"file:///android_asset/fonts/custom.ttf\")"));
            assertTrue(page.data.contains("Regardez les chaînes de votre box en direct"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());

            // Home, sent as the Up button, is expected to finish the activity.
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(activity.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedAnswerShowsNoDataAndNoNetworkMakesNoRequest() throws Exception {
        // No server runs here, so the request is expected to fail, a toast to appear and nothing
        // to reach the WebView.
        AboutUsActivity activity = Robolectric.setupActivity(AboutUsActivity.class);
        awaitLoaded(activity);
        assertEquals("Aucune donnée disponible", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());

        // The reset makes the null check below see only toasts from the second activity.
        ShadowToast.reset();
        // With no active network info, the second activity is expected to skip loading altogether.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(AboutUsActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }
}
