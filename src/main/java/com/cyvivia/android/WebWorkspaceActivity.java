/*
 * Hosts a web workspace in a WebView and connects it to native services: navigation rules, session
 * hand-off, camera permission, file picking, exports and preserving page data across an app
 * update. The first page load waits for WebSession.seed. After that, a 1.5-second tick on the main
 * handler compares the web session token with the last one seen and adopts a new token into
 * ApiClient on a worker thread. Exports and snapshot transfers run page scripts through a
 * NativeWebTransfer and return results to main-thread callbacks, while a single-thread executor
 * does network and file I/O. The dead, resumed and syncing flags and account-id checks keep
 * callbacks from acting after destruction, while paused, or after the signed-in account changes.
 */
package com.cyvivia.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * A single activity class. The intent extra "path" picks the route, and "popup" marks a child
 * instance opened from onCreateWindow that closes instead of navigating back.
 */
public final class WebWorkspaceActivity extends Activity {

    /**
     * Request codes for the open-document picker, the save-as picker and the runtime camera
     * permission. onActivityResult and onRequestPermissionsResult dispatch on them.
     */
    private static final int PICK = 741;
    private static final int SAVE = 742;
    private static final int CAMERA = 743;
    private WebView web;
    private ProgressBar progress;
    private LinearLayout banner;
    private TextView notice;
    /**
     * Route appended to WorkspacePolicy.ORIGIN, normalized through WorkspacePolicy.route in
     * onCreate and again on each onNewIntent.
     */
    private String path;
    /**
     * Pending page file-chooser callback. When it is replaced, when the picker is missing, or when
     * the activity is destroyed, the old callback receives null so the page is not left waiting.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * ApiClient user id captured when the chooser opened. Picked files are returned only if the
     * same account is still signed in.
     */
    private long chooserOwner;
    /**
     * Camera request held while the OS permission dialog is up. cameraPermissionInFlight stops
     * onPause from denying it, because the dialog itself pauses the activity.
     */
    private PermissionRequest cameraRequest;
    private boolean cameraPermissionInFlight;
    /**
     * Set first in onDestroy. Deferred callbacks check it before touching views or the WebView.
     */
    private boolean dead;
    /**
     * State of the single export in progress: bytes, suggested name, MIME type, owning account,
     * and exporting, which blocks a second download until the save picker returns or the export
     * fails.
     */
    private byte[] exportBytes;
    private String exportName;
    private String exportMime;
    private long exportOwner;
    private boolean exporting;
    /**
     * Becomes true once WebSession.seed calls back; syncSession does nothing before that.
     */
    private boolean seeded;
    /**
     * Mirrors onResume and onPause. It gates the session tick, camera grants and the follow-up
     * after each adoption.
     */
    private boolean resumed;
    /**
     * A single thread, so session adoption, downloads and export writes run one at a time in
     * submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private NativeWebTransfer transfer;
    /**
     * syncing is true while an adoption runs on worker and blocks re-entry. restored allows one
     * snapshot-restore attempt per instance. lastCookie is the last web token examined.
     */
    private boolean syncing;
    private boolean restored;
    private String lastCookie = "";
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback connectionCallback;
    /**
     * Re-posts itself every 1500 ms only while resumed and not dead, so pausing or destroying ends
     * the loop. onResume removes it before posting, so only one copy runs.
     */
    private final Runnable sessionTick = new Runnable() {
        @Override
        public void run() {
            if (resumed && !dead) {
                syncSession();
                main.postDelayed(this, 1500);
            }
        }
    };

    /**
     * Converts density-independent units to pixels, rounded to the nearest whole pixel; for
     * example, 48 at density 2.75 gives 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        NativeStyle.action(this, b);
        b.setMinHeight(dp(48));
        // The click listener runs the supplied action on the UI thread.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ApiClient.initialize(this);
        // A failure in AppUpdates.recover does not stop startup; the user only sees a long toast.
        try { AppUpdates.recover(this); } catch (Exception e) { Toast.makeText(this, "Saved data recovery needs attention. Do not uninstall or clear app data.", Toast.LENGTH_LONG).show(); }
        path = WorkspacePolicy.route(getIntent().getStringExtra("path"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Brand.canvas(root);

        LinearLayout header = new LinearLayout(this);
        header.addView(button("Menu", () -> NativeNavigation.show(this)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(this);
        title.setText("MTG Command");
        title.setTextSize(18);
        Brand.heading(title);
        Brand.emblem(title);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // In a popup instance this button reads Close and navigateBack finishes it outright;
        // otherwise it shares the back logic used by the system back gesture.
        header.addView(button(getIntent().getBooleanExtra("popup", false) ? "Close" : "Back", this::navigateBack), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        // A thin 3 dp bar filled by onProgressChanged and hidden at 100 percent or when a page
        // passing the policy finishes.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(dp(12), dp(6), dp(12), dp(6));
        notice = new TextView(this);
        notice.setTextColor(Brand.CREAM);
        notice.setTextSize(14);
        // A polite live region, so screen readers announce each message set on the banner.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        banner.addView(notice);
        LinearLayout actions = new LinearLayout(this);
        // Retry hides the banner before reloading, so a new main-frame error can show it again.
        actions.addView(button("Retry", () -> { banner.setVisibility(View.GONE); web.reload(); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(button("Local tools", () -> NativeNavigation.offline(this)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        banner.addView(actions);
        banner.setVisibility(View.GONE);
        root.addView(banner);

        web = new WebView(this);
        // Dark background applied before any page paints.
        web.setBackgroundColor(0xff080b0f);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on. file URLs are blocked while content URIs are allowed,
        // and mixed content is refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows are enabled so that target windows reach onCreateWindow, while
        // script-opened windows without a gesture are refused by the next setting.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Appends an app marker and BuildConfig.VERSION_CODE to the stock user agent string.
        settings.setUserAgentString(settings.getUserAgentString() + " CyviViaAndroid/" + BuildConfig.VERSION_CODE);
        // Third-party cookies are refused for this WebView; first-party cookies under ORIGIN carry
        // the web session that syncSession reads.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setSaveEnabled(true);
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener(this::download);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // The transfer helper wraps this WebView, so it is created only after the WebView exists.
        transfer = new NativeWebTransfer(web);
        // On API 30 and above, pads the root by system bars, keyboard and display cutout; earlier
        // versions use the legacy system-window insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        root.requestApplyInsets();
        // This callback takes back on API 33 and above only when the manifest opts in with
        // enableOnBackInvokedCallback; otherwise back reaches onBackPressed on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        // Network callbacks arrive off the main thread, so each is posted to main and rechecks
        // online() rather than trusting the single event, since another network may still be
        // active.
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectionCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                main.post(() -> { if (!dead && online()) banner.setVisibility(View.GONE); });
            }

            @Override public void onLost(Network network) {
                main.post(() -> { if (!dead && !online()) showNotice("Offline — your saved work remains on this device. Local tools are available."); });
            }
        };
        // If registration throws, the exception is ignored and the banner then depends only on
        // WebView load errors.
        try { connectivity.registerDefaultNetworkCallback(connectionCallback); }
        catch (Exception ignored) { }
        // Nothing loads until the session is seeded. A saved state bundle is tried first; when
        // there is none, or restoreState returns null, the route loads fresh from ORIGIN plus
        // path.
        WebSession.seed(() -> {
            if (dead) return;
            seeded = true;
            if (state == null || web.restoreState(state) == null)
                web.loadUrl(WorkspacePolicy.ORIGIN + path);
            syncSession();
        });
        // A background update check that is not user-initiated; the download handler passes true
        // for apk links.
        AppUpdates.check(this, false);
    }

    /**
     * Reports whether the active network advertises internet capability. A missing
     * ConnectivityManager, network or capabilities object gives false.
     */
    private boolean online() {
        Network active = connectivity == null ? null : connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Ignored after destruction; otherwise it replaces any earlier message and shows the banner
     * with its Retry and Local tools buttons.
     */
    private void showNotice(String message) {
        if (dead) return;
        notice.setText(message);
        banner.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false for URLs accepted by WorkspacePolicy.trusted, so the WebView loads them
     * itself. Any other URL is blocked and is handed to NativeNavigation.external only when a user
     * gesture started it. The deprecated overload passes false, so there such URLs are just
     * dropped.
     */
    private boolean handle(String value, boolean gesture) {
        if (WorkspacePolicy.trusted(value)) return false;
        if (gesture) NativeNavigation.external(this, value);
        return true;
    }

    /**
     * Takes and clears the pending request so it is answered once. Only video capture is granted,
     * even if the page asked for more, and only while resumed with both the current page and the
     * requesting origin passing WorkspacePolicy.trusted; otherwise the request is denied.
     */
    private void grantCamera() {
        PermissionRequest request = cameraRequest;
        cameraRequest = null;
        if (request == null) return;
        if (!resumed || !WorkspacePolicy.trusted(web.getUrl())
                || !WorkspacePolicy.trusted(request.getOrigin().toString())) request.deny();
        else request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    }

    /**
     * Denies and clears any pending request. This is a no-op when none is held.
     */
    private void denyCamera() {
        if (cameraRequest != null) {
            cameraRequest.deny();
            cameraRequest = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The in-flight flag is cleared first so a later onPause can deny normally. If permission
        // is granted while paused, the request stays pending and onResume grants it. An empty
        // result array, as from a dismissed dialog, counts as a denial.
        if (requestCode == CAMERA) {
            cameraPermissionInFlight = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (resumed)
                    grantCamera();
            } else {
                denyCamera();
                showNotice("Camera permission was not granted. Manual entry and image uploads remain available.");
            }
        }
    }

    /**
     * Returns early while the token equals lastCookie, so most ticks cost one token read. If the
     * token already matches ApiClient's native token with a signed-in user, only WebSession.warm
     * runs, and only when online. An empty token detaches the native session. Any other token is
     * adopted on worker with syncing set.
     */
    private void syncSession() {
        if (!seeded || syncing || dead) return;
        String webToken = WebSession.token();
        if (webToken.equals(lastCookie)) return;
        lastCookie = webToken;
        if (!webToken.isEmpty() && webToken.equals(ApiClient.nativeToken()) && ApiClient.userId() != 0) {
            if (online()) worker.execute(() -> WebSession.warm(this));
            return;
        }
        if (webToken.isEmpty()) {
            ApiClient.detachWebSession();
            return;
        }
        syncing = true;
        // The finally post clears syncing and then reruns syncSession and restoreMissingWebWork,
        // since both return early while syncing is true.
        worker.execute(() -> {
            try {
                ApiClient.adoptWebSession(webToken);
                WebSession.warm(this);
            } catch (Exception failure) {
                // A failed adoption is tried again on a later tick, unless the cookie changed
                // meanwhile.
                main.postDelayed(() -> { if (webToken.equals(lastCookie)) lastCookie = ""; }, 1500);
            } finally {
                main.post(() -> {
                    syncing = false;
                    if (!dead && resumed) {
                        syncSession();
                        restoreMissingWebWork();
                    }
                });
            }
        });
    }

    /**
     * Reads a bundled asset in 8 KB chunks into a UTF-8 string; an IOException reaches the caller.
     */
    private String asset(String name) throws java.io.IOException {
        try (java.io.InputStream in = getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }

    /**
     * Entry point for the updater. It runs the export script in the page, wraps its JSON result
     * with the version code and account id, and writes it to files/web-workspace-recovery.json.
     * ready runs only after that write succeeds; every failure shows a notice instead, so the
     * update waits.
     */
    public void preserveForUpdate(Runnable ready) {
        if (!WorkspacePolicy.trusted(web.getUrl())) {
            showNotice("Return to an MTG Command workspace before preserving local work.");
            return;
        }
        try {
            // Captured before the script runs, so an account switch while the page is exporting
            // aborts the save.
            final long owner = ApiClient.userId();
            transfer.start(asset("native-state-export.js"), new NativeWebTransfer.Result() {
                @Override public void done(String value) {
                    try {
                        if (owner != ApiClient.userId()) throw new java.io.IOException("Account changed during preservation");
                        // new JSONObject(value) throws if the script result is not a JSON object,
                        // which ends in the notice below.
                        JSONObject snapshot = new JSONObject()
                                .put("source_version", BuildConfig.VERSION_CODE)
                                .put("account_id", owner)
                                .put("data", new JSONObject(value));
                        File target = new File(getFilesDir(), "web-workspace-recovery.json");
                        // AtomicFile keeps the previous snapshot readable if the write is
                        // interrupted; failWrite discards the partial write before the error is
                        // rethrown.
                        android.util.AtomicFile out = new android.util.AtomicFile(target);
                        java.io.FileOutputStream stream = out.startWrite();
                        try {
                            stream.write(snapshot.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                            out.finishWrite(stream);
                        } catch (Exception e) {
                            out.failWrite(stream);
                            throw e;
                        }
                        // Persists cookies to storage before the update proceeds, so the web
                        // session survives the restart.
                        CookieManager.getInstance().flush();
                        ready.run();
                    } catch (Exception e) {
                        showNotice("Could not safely preserve web work. Update stopped; existing work is unchanged.");
                    }
                }

                @Override public void failed(String message) {
                    showNotice(message + " Update has not started.");
                }
            });
        } catch (Exception e) {
            showNotice("Could not prepare local-data preservation. Update has not started.");
        }
    }

    /**
     * Runs at most once per instance and once per installed version, because the restored_version
     * preference records the version code after a successful restore. restored is set before the
     * file check, so a missing snapshot also ends attempts for this instance.
     */
    private void restoreMissingWebWork() {
        if (restored || syncing || !WorkspacePolicy.trusted(web.getUrl())
                || getSharedPreferences("web_workspace_recovery", MODE_PRIVATE).getInt("restored_version", 0) >= BuildConfig.VERSION_CODE) return;
        restored = true;
        File snapshot = new File(getFilesDir(), "web-workspace-recovery.json");
        if (!snapshot.isFile()) return;
        try (FileInputStream file = new FileInputStream(snapshot);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = file.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
                // Stops once more than 20 * 1024 * 1024 = 20,971,520 bytes have been read; the
                // bare IOException ends in the review notice.
                if (bytes.size() > 20 * 1024 * 1024) throw new java.io.IOException();
            }
            JSONObject saved = new JSONObject(bytes.toString("UTF-8"));
            // Only snapshots for the current account whose source_version is below this version code
            // are restored. A snapshot with no source_version counts as this version and is skipped.
            if (saved.optLong("account_id") != ApiClient.userId() || saved.optInt("source_version", BuildConfig.VERSION_CODE) >= BuildConfig.VERSION_CODE) return;
            // Every occurrence of the text SNAPSHOT in the restore script is replaced by the
            // re-serialized data object.
            String restore = asset("native-state-restore.js").replace("SNAPSHOT", saved.getJSONObject("data").toString());
            // If another transfer is busy, nothing starts, and since restored is already true this
            // instance makes no second attempt.
            if (!transfer.busy()) transfer.start(restore, new NativeWebTransfer.Result() {
                @Override public void done(String value) {
                    // commit writes the preference synchronously, so the marker is stored before
                    // the callback returns.
                    getSharedPreferences("web_workspace_recovery", MODE_PRIVATE).edit().putInt("restored_version", BuildConfig.VERSION_CODE).commit();
                }

                @Override public void failed(String message) {
                    showNotice("Some saved web work could not be restored automatically. Existing work was not overwritten.");
                }
            });
        } catch (Exception e) {
            showNotice("Saved web recovery data needs review. Existing work was not overwritten.");
        }
    }

    /**
     * Acts only while the current page passes WorkspacePolicy.trusted and no export is pending;
     * apk links divert to a user-initiated update check. Blob URLs under ORIGIN are read inside
     * the page as base64. Other URLs must pass the policy and are fetched on worker with the
     * origin's cookies. Each path ends in saveFile or clears exporting with a notice.
     */
    private void download(String url, String agent, String disposition, String mime, long size) {
        if (!WorkspacePolicy.trusted(web.getUrl())) return;
        if (exporting) {
            showNotice("Finish or cancel the current export first.");
            return;
        }
        if (url.endsWith(".apk")) {
            AppUpdates.check(this, true);
            return;
        }
        // The guessed name goes through WorkspacePolicy.filename, and a null MIME type falls back
        // to application/octet-stream.
        exportName = WorkspacePolicy.filename(URLUtil.guessFileName(url, disposition, mime));
        exportMime = mime == null ? "application/octet-stream" : mime;
        exportOwner = ApiClient.userId();
        exporting = true;
        // Matches URLs of the form blob:, then ORIGIN, then a slash and an id; blobs under any
        // other origin fall through to the policy check below.
        if (url.startsWith("blob:" + WorkspacePolicy.ORIGIN + "/")) {
            // Fetches the blob, throws above 20 MiB, reads it as a data URL and returns only the
            // text after the first comma, which is the base64 payload.
            String script = "(async()=>{let r=await fetch(" + JSONObject.quote(url) + ");"
                    + "let b=await r.blob();if(b.size>20*1024*1024)throw Error('File too large');"
                    + "return await new Promise((ok,fail)=>{let reader=new FileReader();"
                    + "reader.onload=()=>ok(String(reader.result).split(',')[1]);"
                    + "reader.onerror=fail;reader.readAsDataURL(b);});})()";
            transfer.start(script, new NativeWebTransfer.Result() {
                @Override public void done(String base64) {
                    try { exportBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT); saveFile(); }
                    catch (Exception e) { exporting = false; showNotice("Could not prepare the exported file."); }
                }

                @Override public void failed(String message) { exporting = false; showNotice(message); }
            });
            return;
        }
        if (!WorkspacePolicy.trusted(url)) {
            exporting = false;
            showNotice("This download is not from MTG Command.");
            return;
        }
        // Read on the main thread before the worker starts; a null result means no Cookie header
        // is sent.
        String cookie = CookieManager.getInstance().getCookie(WorkspacePolicy.ORIGIN);
        worker.execute(() -> {
            try {
                // A URL that does not open an HTTPS connection fails this cast, and the exception
                // ends in the catch below.
                HttpsURLConnection connection = (HttpsURLConnection)
                        new java.net.URL(url).openConnection();
                // Redirects are not followed, so a 3xx answer fails the HTTP_OK check and bytes
                // come only from the URL that passed the policy.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                try {
                    if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK)
                        throw new java.io.IOException("Download unavailable");
                    try (java.io.InputStream in = connection.getInputStream();
                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[32768];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                            // Same 20 MiB cap as the blob path, enforced while reading so an
                            // oversized body is never fully buffered.
                            if (out.size() > 20 * 1024 * 1024)
                                throw new java.io.IOException("Export too large");
                        }
                        exportBytes = out.toByteArray();
                    }
                } finally { connection.disconnect(); }
                // exportBytes is set on worker and read by saveFile on the UI thread after this
                // post.
                runOnUiThread(this::saveFile);
            } catch (Exception e) {
                runOnUiThread(() -> { exporting = false; showNotice("Export could not be downloaded. Retry when connected."); });
            }
        });
    }

    /**
     * Drops the export if the activity is gone, no bytes arrived, or the signed-in account changed
     * since the download began. Otherwise it opens the system save-as picker, and the bytes stay
     * in memory until the SAVE result.
     */
    private void saveFile() {
        if (dead || exportBytes == null || exportOwner != ApiClient.userId()) {
            exportBytes = null;
            exporting = false;
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(exportMime).putExtra(Intent.EXTRA_TITLE, exportName);
        try { startActivityForResult(intent, SAVE); }
        catch (ActivityNotFoundException e) {
            exportBytes = null;
            exporting = false;
            showNotice("No file destination picker is available.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback is cleared before it is answered, so it is used once. Results count only
        // with RESULT_OK, the same account as when the chooser opened, and the page still passing
        // the policy; multi-select ClipData takes precedence over the single data URI.
        if (requestCode == PICK) {
            ValueCallback<Uri[]> callback = chooser;
            chooser = null;
            if (callback == null) return;
            List<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null && chooserOwner == ApiClient.userId()
                    && WorkspacePolicy.trusted(web.getUrl())) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) uris.add(data.getData());
            }
            // Only content URIs reach the page. An empty list is sent as null, which the page
            // receives as a cancelled choice.
            uris.removeIf(uri -> !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()));
            callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
        } else if (requestCode == SAVE) {
            // Export state is reset before any check, so a cancelled picker or a failure always
            // clears the exporting flag.
            byte[] bytes = exportBytes;
            exportBytes = null;
            exporting = false;
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || bytes == null
                    || exportOwner != ApiClient.userId()) return;
            final Uri destination = data.getData();
            // Destinations that are not content URIs are refused, and the bytes are already
            // released.
            if (!ContentResolver.SCHEME_CONTENT.equals(destination.getScheme())) {
                showNotice("Choose a file destination provided by Android.");
                return;
            }
            worker.execute(() -> {
                // openOutputStream can return null, which is turned into an IOException so the
                // failure notice shows.
                try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                    if (out == null) throw new java.io.IOException();
                    out.write(bytes);
                    runOnUiThread(() -> Toast.makeText(this, "Export saved.", Toast.LENGTH_SHORT).show());
                } catch (Exception e) {
                    runOnUiThread(() -> showNotice("Export could not be saved. Choose Export again to retry."));
                }
            });
        }
    }

    /**
     * A popup instance finishes; otherwise WebView history is walked back; at the start of history
     * the user is asked before the activity closes.
     */
    private void navigateBack() {
        if (getIntent().getBooleanExtra("popup", false)) finish();
        else if (web.canGoBack()) web.goBack();
        else new AlertDialog.Builder(this)
                .setMessage("Close MTG Command? Your saved local work will remain on this device.")
                .setNegativeButton("Stay", null)
                .setPositiveButton("Close", (x, y) -> finish()).show();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so navigateBack rereads the popup flag. The new route loads
        // directly, without waiting for WebSession.seed.
        setIntent(intent);
        path = WorkspacePolicy.route(intent.getStringExtra("path"));
        web.loadUrl(WorkspacePolicy.ORIGIN + path);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (web != null) web.onResume();
        // Completes a camera request left pending when permission arrived while paused.
        if (cameraRequest != null && !cameraPermissionInFlight
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            grantCamera();
        // Removing before posting keeps repeated resumes from stacking two tick loops.
        main.removeCallbacks(sessionTick);
        main.post(sessionTick);
    }

    @Override
    protected void onPause() {
        // Stops the tick and denies a pending camera request unless the permission dialog caused
        // the pause. A page that passes the policy is asked to stop its scanner before the WebView
        // pauses.
        resumed = false;
        main.removeCallbacks(sessionTick);
        if (!cameraPermissionInFlight) denyCamera();
        if (web != null) {
            if (WorkspacePolicy.trusted(web.getUrl()))
                web.evaluateJavascript("if(window.MTGCCScanner)window.MTGCCScanner.stop()", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        if (web != null) web.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // dead is set first, so later callbacks see it. removeCallbacksAndMessages(null) clears
        // every post on main, including the tick. Results posted through runOnUiThread do not go
        // through main and rely on the dead checks in saveFile and showNotice instead.
        dead = true;
        main.removeCallbacksAndMessages(null);
        denyCamera();
        if (chooser != null) chooser.onReceiveValue(null);
        if (connectivity != null && connectionCallback != null) {
            try { connectivity.unregisterNetworkCallback(connectionCallback); }
            catch (Exception ignored) { }
        }
        if (transfer != null) transfer.cancel();
        if (web != null) {
            web.stopLoading();
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        // shutdownNow interrupts any running download, adoption or export write.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Applies navigation policy, progress, session follow-up and error banners for the main
     * WebView.
     */
    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe requests are left to the WebView; main-frame requests go through handle
            // with the request's gesture flag.
            return request.isForMainFrame() && handle(request.getUrl().toString(), request.hasGesture());
        }

        @Override @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handle(url, false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A new page cancels any script transfer and pending camera request tied to the
            // previous page.
            if (transfer != null) transfer.cancel();
            denyCamera();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pages that fail the policy return here before hiding the bar, flushing cookies or
            // syncing; onProgressChanged still hides the bar at 100.
            if (!WorkspacePolicy.trusted(url)) return;
            progress.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
            syncSession();
            restoreMissingWebWork();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame())
                showNotice("Connection unavailable. Retry when signal improves, or continue with local tools.");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only server errors of 500 and above on the main frame raise the banner; client
            // errors are left for the page to show.
            if (request.isForMainFrame() && response.getStatusCode() >= 500)
                showNotice("The workspace is temporarily unavailable. Your local work is retained.");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load; none is proceeded past.
            handler.cancel();
            showNotice("Secure connection could not be verified. No private data was sent. Try again later.");
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int percent) {
            progress.setProgress(percent);
            // Hiding at 100 covers pages that onPageFinished returns early for.
            if (percent == 100) progress.setVisibility(View.GONE);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Handled on the UI thread. Denied when destroyed, when the origin or current page
            // fails the policy, or when video capture is not among the resources. An older pending
            // request is denied before the new one replaces it; with permission held it is granted
            // at once, otherwise the runtime dialog opens with the in-flight flag set.
            runOnUiThread(() -> {
                String origin = request.getOrigin().toString();
                boolean camera = false;
                for (String resource : request.getResources())
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        camera = true;
                if (dead || !WorkspacePolicy.trusted(origin) || !WorkspacePolicy.trusted(web.getUrl())
                        || !camera)
                    request.deny();
                else {
                    denyCamera();
                    cameraRequest = request;
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        grantCamera();
                    else {
                        cameraPermissionInFlight = true;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
                    }
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Forgets the request only if it is the one held; a cancelled request is not answered
            // again.
            if (cameraRequest == request) cameraRequest = null;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Returning false leaves the request to the WebView's default handling.
            if (!WorkspacePolicy.trusted(view.getUrl())) return false;
            if (chooser != null) chooser.onReceiveValue(null);
            chooser = callback;
            chooserOwner = ApiClient.userId();
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE);
            String[] accepted = params.getAcceptTypes();
            List<String> mimes = new ArrayList<>();
            if (accepted != null) for (String mime : accepted)
                if (mime != null && mime.contains("/") && !mime.contains(",")) mimes.add(mime);
            intent.setType(mimes.size() == 1 ? mimes.get(0) : "*/*");
            if (mimes.size() > 1)
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try { startActivityForResult(intent, PICK); }
            catch (ActivityNotFoundException e) {
                chooser.onReceiveValue(null);
                chooser = null;
                showNotice("No file picker is available.");
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
            // Only windows opened by a user gesture are accepted. A throwaway WebView with
            // JavaScript off is handed back so that the target URL loads into it and can be
            // intercepted.
            if (!gesture) return false;
            WebView popup = new WebView(WebWorkspaceActivity.this);
            popup.getSettings().setJavaScriptEnabled(false);
            popup.setWebViewClient(new WebViewClient() {
                boolean handed;

                private void open(String value) {
                    // handed makes the routing happen once, whether onPageStarted or
                    // shouldOverrideUrlLoading sees the first real URL; about:blank is skipped.
                    if (handed || value == null || value.equals("about:blank")) return;
                    handed = true;
                    boolean internal = WorkspacePolicy.trusted(value);
                    // Workspace URLs open a new popup instance with the encoded path and query;
                    // for example, path /deck with query id=7 becomes /deck?id=7. The new instance
                    // still normalizes it through WorkspacePolicy.route.
                    if (internal) startActivity(new Intent(WebWorkspaceActivity.this, WebWorkspaceActivity.class)
                            .putExtra("path", Uri.parse(value).getEncodedPath()
                                    + (Uri.parse(value).getEncodedQuery() == null ? ""
                                    : "?" + Uri.parse(value).getEncodedQuery()))
                            .putExtra("popup", true));
                    else NativeNavigation.external(WebWorkspaceActivity.this, value);
                    // Destruction is posted to the main handler so the popup is not destroyed
                    // inside its own callback.
                    main.post(popup::destroy);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) { open(url); }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    open(url);
                    return true;
                }
            });
            // The transport tells the opener's WebView to use the popup WebView for the new
            // window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(popup);
            message.sendToTarget();
            return true;
        }
    }
}
