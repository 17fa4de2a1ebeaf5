/*
 * Shows the app's description in a WebView, fetched as JSON from Constant.ABOUT_URL by a
 * background AsyncTask, but only when the network is available. The task's onPreExecute hides the
 * content behind a progress bar and doInBackground fetches the text. onPostExecute then parses the
 * LIVETV array into mListItem, and setResult renders the first item's description as HTML. An
 * empty response or an empty list shows a no-data toast instead.
 */
package com.app.freeboxtvandroid;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.app.fbxtv.R;
import com.example.item.ItemAbout;
import com.example.util.Constant;
import com.example.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar mProgressBar;
    ScrollView mScrollView;
    /**
     * Filled by the task's onPostExecute; only element 0 is ever rendered.
     */
    ArrayList<ItemAbout> mListItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.menu_about));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        webView = findViewById(R.id.webView);
        mScrollView = findViewById(R.id.scrollView);
        mProgressBar = findViewById(R.id.progressBar);
        mListItem = new ArrayList<>();

        // Load About Data in Background Thread
        if (JsonUtils.isNetworkAvailable(AboutUsActivity.this)) {
            // Without a connection no task runs, so nothing is loaded and no toast is shown.
            new MyTaskAbout().execute(Constant.ABOUT_URL);
        }

    }

    // Async Task to Load About Data
    private class MyTaskAbout extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the returned string, possibly null or empty, is handed to
            // onPostExecute.
            return JsonUtils.getJSONString(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);

            // A null or empty response shows the toast and skips setResult, so the WebView is
            // never loaded.
            if (s == null || s.length() == 0) {
                showToast(getString(R.string.nodata));
            } else {
                try {
                    JSONObject mainJson = new JSONObject(s);
                    // Throws JSONException if LIVETV is missing or is not an array; the catch
                    // below then leaves mListItem empty.
                    JSONArray jsonArray = mainJson.getJSONArray("LIVETV");

                    JSONObject objJson;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        objJson = jsonArray.getJSONObject(i);
                        ItemAbout objItem = new ItemAbout();
                        // Every key is read with getString, so a missing key throws and ends the
                        // loop, while items added before it stay in the list.
                        objItem.setAppName(objJson.getString("app_name"));
                        objItem.setAppLogo(objJson.getString("app_logo"));
                        objItem.setAppVersion(objJson.getString("app_version"));
                        objItem.setAppAuthor(objJson.getString("app_author"));
                        objItem.setAppEmail(objJson.getString("app_email"));
                        objItem.setAppWebsite(objJson.getString("app_website"));
                        objItem.setAppContact(objJson.getString("app_contact"));
                        objItem.setAppDescription(objJson.getString("app_description"));
                        mListItem.add(objItem);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse failure, so setResult decides between rendering and the
                // no-data toast.
                setResult();// set result after json fetch
            }
        }
    }

    // show result from list in about screen
    private void setResult() {
        // With an empty list the WebView is left as it was and the no-data toast is shown.
        if (mListItem.isEmpty()) {
            showToast(getString(R.string.nodata));
            return;
        }
        String strdata = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/custom.ttf\")}body{font-family: MyFont;color: #8b8b8b;text-align:justify}</style></head><body>"
                + mListItem.get(0).getAppDescription() + "</body></html>";
        // Passes no base URL and no history URL, and the data is read as UTF-8.
        webView.loadDataWithBaseURL(null, strdata, "text/html;charset=UTF-8", "utf-8", null);
    }

    // Show Toast Message
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    //Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // The Up arrow behaves exactly like the Back button.
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
