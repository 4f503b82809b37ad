package com.galvevio.mclient;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Shows a menu's frame page. The page reaches the app through JavascriptBridge, under the name
 * "mclient", and gets its answers through callbackBrowser.
 */
public class BrowserActivity extends AppCompatActivity {
    public static final String INTENT_EXTRA_URL = "url";
    public static final String INTENT_EXTRA_LABEL = "label";

    WebView webView;
    JavascriptBridge javascriptBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(INTENT_EXTRA_LABEL));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // links open inside this WebView
        webView.setWebViewClient(new WebViewClient());
        javascriptBridge = new JavascriptBridge(this);
        webView.addJavascriptInterface(javascriptBridge, "mclient");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                download(url, contentDisposition, mimetype);
            }
        });

        webView.loadUrl(getIntent().getStringExtra(INTENT_EXTRA_URL));
    }

    /**
     * Each download gets a folder of its own under attachments, with downloading.flag beside the
     * file until MyApp's receiver deletes it on completion.
     */
    private void download(String url, String contentDisposition, String mimetype) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String folderName = String.valueOf(System.currentTimeMillis());
        File folder = new File(getExternalFilesDir("attachments"), folderName);
        File flag = new File(folder, "downloading.flag");
        try {
            folder.mkdirs();
            flag.createNewFile();
        } catch (IOException e) {
            Toast.makeText(this, "无法下载 " + fileName, Toast.LENGTH_LONG).show();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(this, "attachments", folderName + File.separator + fileName);
        DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        ((MyApp)getApplication()).registerDownloadingFile(downloadId, flag.getAbsolutePath());
        Toast.makeText(this, "正在下载 " + fileName, Toast.LENGTH_LONG).show();
    }

    public void callbackBrowser(String callbackName, String json) {
        webView.evaluateJavascript(callbackName + "(" + json + ")", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            callbackBrowser(javascriptBridge.PopScanCallback(), JSONObject.quote(result.getContents()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
