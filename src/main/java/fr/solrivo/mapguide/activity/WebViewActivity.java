/*
 * Shows an HTML page in a WebView and routes each tapped link by its ending and scheme. onCreate
 * takes the title and start page from string resources named after config_string, or else from the
 * launching intent's "activity_title" and "url" extras, and then loads that page. Audio, video,
 * web, mail and phone links go to other apps. PDFs, and asset pages while newActivity() returns
 * true, open a new ASSET_WEB_VIEW activity and pass it a "url" extra. copyAssets and copyFile
 * mirror an asset path under the app's external files directory.
 */
package fr.solrivo.mapguide.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fr.solrivo.mapguide.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WebViewActivity extends BaseActivity {
    protected WebView mWebView;

    /**
     * Subclasses can return another layout, but it must contain a WebView with id webview or the
     * activity finishes at once.
     */
    protected int getMainLayout() { return R.layout.web_view; }

    @Override
    public boolean needsUserLocation() { return false; }

    @SuppressLint("SetJavaScriptEnabled") @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getMainLayout());

        TextView t = (TextView)findViewById(R.id.titlebar_title);
        if (t != null) {
            t.setText(getActivityTitle());
        }

        mWebView = (WebView)findViewById(R.id.webview);
        // With no WebView there is nothing to show, so the activity closes instead of working on a
        // null view.
        if (mWebView == null) {
            Log.e(TAG(), "No webview in layout");
            finish();
        }
        else {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient());

            mWebView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    if (view.getTitle() != null) {
                        TextView t = (TextView) findViewById(R.id.titlebar_title);
                        // A length of 0 or 1 counts as no title, so the page's own HTML title
                        // fills the bar only when neither the resource nor the "activity_title"
                        // extra supplied one.
                        if (t != null && t.getText().length() <= 1) {
                            t.setText(view.getTitle());
                        }
                    }
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each routed branch below returns true, so the WebView does not also load the
                    // link; only the last branch defers to the default client.
                    boolean consumed = true;

                    // Endings are tested before schemes, so a web link ending in .mp3 goes to an
                    // audio player rather than to the generic http branch.
                    if (url.endsWith(".mp3") || url.endsWith(".m4a")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "audio/*");

                        startViewer(view, intent);
                    }
                    else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {

                        if (url.startsWith("file:///android_asset/")) {

                            String path = url.substring(url.lastIndexOf('/') + 1);

                            Log.i("WEBVIEW", "check path: " + path);

                            path = "content/" + path;

                            String videoAction = getResources().getString(R.string.config_Video_intent);
                            String appCategory = getResources().getString(R.string.config_app_category);

                            Intent in = new Intent(videoAction);
                            if (appCategory != null)
                                in.addCategory(appCategory);

                            forwardCategories(in);

                            in.putExtra("EXTRA_VIDEO_PATH", path);

                            startActivity(in);
                        }

                        else {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "video/*");

                            startViewer(view, intent);
                        }
                    }
                    else if (url.endsWith(".pdf")) {
                        String pdfViewer = url;
                        if (!url.contains("docs.google.com"))
                            pdfViewer = "https://docs.google.com/gview?embedded=true&url=" + url;

                        Intent in = new Intent("fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW");
                        in.putExtra("url", pdfViewer);
                        forwardCategories(in);
                        startActivity(in);
                    }

                    else if (url.startsWith("http") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startViewer(view, intent);
                    }

                    else if (url.startsWith("file:///android_asset/") && newActivity()) {
                        String path = url.substring("file:///android_asset/".length());
                        Intent in = new Intent("fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW");
                        forwardCategories(in);
                        in.putExtra("activity_title", getActivityTitle());
                        in.putExtra("url", path);
                        startActivity(in);
                    }
                    else {
                        consumed = super.shouldOverrideUrlLoading(view, url);
                    }

                    return consumed;
                }
            });


            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            String stringPath  = getIndexAssetPath();
            if (!(getIndexAssetPath().startsWith("http")))
                stringPath = String.format("file:///android_asset/%s", getIndexAssetPath());

            mWebView.loadUrl(stringPath);
        }
    }

    /**
     * Hands a link to the app that views it. With no such app on the device the link is only
     * logged.
     */
    private void startViewer(WebView view, Intent intent) {
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG(), "No app can view " + intent.getData());
        }
    }

    /**
     * getIdentifier returns 0 when no string named config_string + "_title" exists, and then the
     * launching intent's "activity_title" extra is used instead.
     */
    public String getActivityTitle() {
        if (getResources().getIdentifier(config_string + "_title", "string", getPackageName()) != 0)
            return (String) getResources().getText(getResources().getIdentifier(config_string + "_title", "string", getPackageName()));
        else {
            Intent in = getIntent();
            return in.getExtras().getString("activity_title");
        }
    }

    /**
     * The intent's "url" extra takes priority over the config_string + "_url" resource; when
     * neither is set, the last branch returns that extra, which is null at that point.
     */
    public String getIndexAssetPath() {
        if (getIntent().getExtras().getString("url") != null)
            return getIntent().getExtras().getString("url");
        else if (getResources().getIdentifier(config_string + "_url", "string", getPackageName()) != 0)
            return (String) getResources().getText(getResources().getIdentifier(config_string + "_url", "string", getPackageName()));
        else
            return getIntent().getExtras().getString("url");
    }

    /**
     * Subclasses return false to keep asset links inside the current WebView through the default
     * client branch.
     */
    protected boolean newActivity() { return true; }

    /**
     * Walks an asset path depth-first: an entry with no children is copied as a file, while a
     * folder is created under getExternalFilesDir(null) before each path/child is visited, so
     * mkdir only ever needs to create one level.
     */
    private void copyAssets(String path) {
        String[] assets = null;
        try {
            assets = getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assets.length == 0) {
            copyFile(path);
        } else {
            File dir = new File(getExternalFilesDir(null), path );
            if (!dir.exists())
                dir.mkdir();
            for (int i = 0; i < assets.length; ++i)
                copyAssets(path + "/" + assets[i] );
        }
    }

    /**
     * Writes the asset to the same relative path under getExternalFilesDir(null) with one buffer
     * sized by available(), doing a single read and a single write; IOExceptions are only printed.
     */
    private void copyFile(String filename) {
        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
        } catch (IOException e) {
            Log.e("WEBVIEWACTIVITY", "ERROR WITH in = getAssets().open: " + filename);
            e.printStackTrace();
        }

        File outFile = new File(getExternalFilesDir(null), filename);

        try {
            out = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            Log.e("WEBVIEWACTIVITY", "ERROR WITH out = new FileOutputStream(file);");
            e.printStackTrace();
        }
        try {
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            out.write(buffer);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
