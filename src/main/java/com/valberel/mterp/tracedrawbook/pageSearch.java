/*
 * Runs a small in-app browser that a caller starts for a result. The Go button loads whatever the
 * url field holds. The web view client shows the progress bar from page start to page finish, and
 * sends links that look like images to downloadImage. The download runs on a worker thread, then
 * goes back to the UI thread to either finish with the saved name or show a toast and stay open.
 * Close finishes with RESULT_CANCELED and no intent.
 */
package com.valberel.mterp.tracedrawbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Browses the web for a trace image. Following a link to an image saves it into <ext>/_tracePics
 * and finishes with its file name as the extra "result".
 */
public class pageSearch extends Activity {

    private WebView webView;
    private EditText urlField;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_search);
        webView = findViewById(R.id.webView1);
        urlField = findViewById(R.id.urlField);
        progressBar = findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The test is a substring match anywhere in the url, so both 'a/rose.png' and
                // 'a.png/page' count; returning true keeps the web view from loading the link
                // itself.
                if (url.indexOf(".jpg") >= 0 || url.indexOf(".jpeg") >= 0 || url.indexOf(".png") >= 0) {
                    downloadImage(url);
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.goButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(urlField.getText().toString());
            }
        });
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void downloadImage(final String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        // Network reads are not allowed on the main thread, so the copy runs on a plain thread.
        new Thread(new Runnable() {
            public void run() {
                boolean saved;
                File dir = new File(Environment.getExternalStorageDirectory() + "/_tracePics");
                dir.mkdirs();
                try (InputStream in = new URL(url).openStream();
                        OutputStream out = new FileOutputStream(new File(dir, name))) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    saved = true;
                } catch (Exception e) {
                    saved = false;
                }
                // The anonymous class below can only capture a final variable, and saved is
                // assigned in two branches.
                final boolean done = saved;
                // The result and the toast are handled on the UI thread; on failure the activity
                // stays open so another link can be followed.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (done) {
                            setResult(RESULT_OK, new Intent().putExtra("result", name));
                            finish();
                        } else {
                            Toast.makeText(pageSearch.this, "Download failed: " + name, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
