/*
 * Shows a web page in a full-window WebView. The page's address comes from the "url" intent extra
 * and is also used as the title. Links open inside the same view. A failed main-page load or an
 * SSL certificate error is reported with a long toast, and an SSL error also cancels the load.
 */
package com.meltanex;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meltanex.tools.ZASToolkit;

public class WebActivity extends AppCompatActivity {

    private WebView engine = null;
    private SimpleWebViewClient myClient = new SimpleWebViewClient();

    @Override
    public void onCreate(Bundle savedInstanceState){

        // The theme is applied before super.onCreate so that it affects the views inflated
        // afterwards.
        ZASToolkit.applyColorTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        engine = (WebView) findViewById(R.id.web_engine);

        engine.setWebViewClient(myClient);
        engine.getSettings().setBuiltInZoomControls(true);
        engine.getSettings().setSupportZoom(true);
        // Together with the wide viewport on the next line, pages are laid out at their own
        // viewport width and zoomed out to fit the screen.
        engine.getSettings().setLoadWithOverviewMode(true);
        engine.getSettings().setUseWideViewPort(true);


        // A null url leaves the WebView blank and the default title in place.
        String url = getIntent().getExtras().getString("url");

        if(url!=null){
            setTitle(url);
            engine.loadUrl(url);
        }

    }

    public class SimpleWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            // Loads each link in this view, and returning true stops the system from handing it to
            // another app.
            view.loadUrl(url);
            return true;

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Errors on images, scripts and other subresources are ignored; only a failed page
            // load shows a toast.
            if (request.isForMainFrame()) {
                Toast.makeText(
                        WebActivity.this,
                        "Błąd wczytywania: " + error.getDescription() + " (" + request.getUrl() + ")",
                        Toast.LENGTH_LONG
                ).show();
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            Toast.makeText(
                    WebActivity.this,
                    "Błąd certyfikatu SSL: " + error.toString(),
                    Toast.LENGTH_LONG
            ).show();
            // Cancelling stops the load that hit the certificate error.
            handler.cancel();

        }

    }

}
