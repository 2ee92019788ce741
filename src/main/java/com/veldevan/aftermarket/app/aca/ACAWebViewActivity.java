/*
 * Shows a titled web page, opened through the static open helpers, which put the title and URL
 * into the intent extras. onCreate turns on JavaScript, exposes WebAppInterface to page script
 * under the name "Android", keeps every link inside the view, and shows the progress bar from each
 * page start to its finish. URLs ending in ".pdf" are wrapped in an online document viewer address
 * instead of being loaded directly. The page can close the activity by passing the close value to
 * SetUUID. Back and Up close it the same way, with a slide-out transition.
 */
package com.veldevan.aftermarket.app.aca;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.app.CustomTransitionFragmentActivity;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import timber.log.Timber;

/**
 * Displays a web view
 */
public class ACAWebViewActivity extends CustomTransitionActionBarActivity {

    /**
     * Name under which WebAppInterface is visible to page script and used in the script injected
     * after each page load.
     */
    private static final String JAVASCRIPT_INTERFACE_NAME = "Android";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_URL = "KEY_URL";
    /**
     * The exact string SetUUID must receive to close the activity.
     */
    private static final String CLOSE_WEBVIEW_GUID = "GUID";
    /**
     * Kept for the Flurry event names; if the extra is missing, string concatenation turns those
     * names into "null WebView".
     */
    private String title;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aca_webview);

        Intent intent = getIntent();
        title = intent.getStringExtra(KEY_TITLE);
        setTitle(title);

        mProgressBar = (ProgressBar) findViewById( com.veldevan.surabraJac.R.id.progress );

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.addJavascriptInterface(new WebAppInterface(), JAVASCRIPT_INTERFACE_NAME);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Loads every URL in this same view and returns true, so no link is handed to an
                // external browser.
                view.loadUrl( url );
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url )  {
                super.onPageFinished(view, url);
                // Calls the interface's SetUUID from the page with a fixed string that is not the
                // close value, so this call only logs.
                view.loadUrl( "javascript:" + JAVASCRIPT_INTERFACE_NAME + ".SetUUID(' test\u0113jam visu')" );
                hideProgress();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are logged and confirmed at once, so no dialog appears and page script
                // continues.
                Timber.i( "test message " + message );

                result.confirm();
                return true;
            }
        });

        String url = intent.getStringExtra(KEY_URL);
        // A URL ending in ".pdf" is appended unchanged as the viewer's url parameter; any other
        // URL is loaded as given.
        if (url.endsWith(".pdf")) {
            String pdfUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
            webView.loadUrl(pdfUrl);
        }
        else {
            webView.loadUrl(url);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public class WebAppInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void SetUUID( String guid ) {

            Timber.i( "guid received: " + guid );

            // Only an exact match closes the activity; any other value is just logged.
            if (guid.equals(CLOSE_WEBVIEW_GUID)) {
                close();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            // Starts a new timed event on every resume, but the event is ended only in onStop.
            FlurryAgent.logEvent(title + " WebView", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent(title + " WebView");
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        finish();
        // Runs after finish so the exit uses the slide-out animation of the base activity.
        slideOutTransition();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == android.R.id.home ) {
            close();
            return true;
        }
        else {
            // Returning false leaves other menu items to the default handling.
            return false;
        }
    }

    /**
     * Overload for action-bar activities; it builds the same intent as the fragment-activity
     * overload below.
     */
    public static void open(CustomTransitionActionBarActivity activity, String title, String url) {
        Intent intent = new Intent(activity, ACAWebViewActivity.class);
        intent.putExtra(ACAWebViewActivity.KEY_TITLE, title);
        intent.putExtra(ACAWebViewActivity.KEY_URL, url);
        activity.startActivityWithAnimation(intent);
    }

    /**
     * Same intent as above for fragment-based activities, which have their own
     * startActivityWithAnimation.
     */
    public static void open(CustomTransitionFragmentActivity activity, String title, String url) {
        Intent intent = new Intent(activity, ACAWebViewActivity.class);
        intent.putExtra(ACAWebViewActivity.KEY_TITLE, title);
        intent.putExtra(ACAWebViewActivity.KEY_URL, url);
        activity.startActivityWithAnimation(intent);
    }

    private void showProgress() {
        mProgressBar.setVisibility( View.VISIBLE );
    }

    private void hideProgress() {
        mProgressBar.setVisibility( View.GONE );
    }
}
