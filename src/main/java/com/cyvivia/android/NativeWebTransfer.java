/*
 * Pulls the possibly large string result of a JavaScript expression out of a WebView in pieces.
 * start() wraps the expression so its resolved value is stored under a random window key. poll()
 * checks that key every 100 ms until it is ready, then read() copies it in slices of up to 48,000
 * characters into collected. One transfer runs at a time, each step rechecks the page's trust and
 * a 20-second deadline, and every ending passes through cleanup(). That method deletes the page
 * key, clears the buffer and drops pending polls.
 */
package com.cyvivia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeWebTransfer {
    interface Result { void done(String data); void failed(String message); }
    /**
     * LIMIT counts characters, not bytes: 28 × 1024 × 1024 = 29,360,128. CHUNK caps how much text
     * a single evaluateJavascript call returns.
     */
    private static final int LIMIT = 28 * 1024 * 1024, CHUNK = 48_000;
    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder collected = new StringBuilder();
    private String key; private Result result; private long deadline; private int offset, expected; private boolean busy;

    NativeWebTransfer(WebView web) { this.web = web; }
    boolean busy() { return busy; }
    void start(String expression, Result handler) {
        if (busy) { handler.failed("Another file operation is still in progress."); return; }
        if (!WorkspacePolicy.trusted(web.getUrl())) { handler.failed("Untrusted page."); return; }
        busy = true; result = handler; key = "mtg_transfer_" + UUID.randomUUID().toString().replace("-", "");
        deadline = SystemClock.elapsedRealtime() + 20_000L; collected.setLength(0); offset = 0; expected = -1;
        // Promise.resolve().then accepts either a plain value or a promise, and a throw or
        // rejection becomes state 'error'. The length is taken in UTF-16 units, the same unit Java
        // String.length uses, so offset and expected line up.
        String lookup = JSONObject.quote(key), wrapped = "(function(){let k=" + lookup + ";window[k]={state:'working'};Promise.resolve().then(()=>(" + expression + ")).then(value=>{let text=String(value);window[k]={state:'ready',data:text,length:text.length}}).catch(()=>{window[k]={state:'error'}});})()";
        // Each callback checks that its transfer is still the current one, so an answer that
        // arrives after a cancel never feeds the next transfer.
        web.evaluateJavascript(wrapped, ignored -> { if (lookup.equals(JSONObject.quote(key))) poll(); });
    }
    private boolean valid() { return busy && WorkspacePolicy.trusted(web.getUrl()) && SystemClock.elapsedRealtime() < deadline; }
    private void poll() {
        if (!valid()) { fail("File operation timed out or the page changed. Your existing data is unchanged."); return; }
        // Only the state and length are returned, never the data, so each poll result stays small.
        // Because the result is a string, evaluateJavascript hands it back JSON-encoded a second
        // time.
        String lookup = JSONObject.quote(key), inspect = "JSON.stringify((()=>{let v=window[" + lookup + "];return v?{state:v.state,length:v.length}:null})())";
        web.evaluateJavascript(inspect, encoded -> { if (lookup.equals(JSONObject.quote(key))) onPollResult(encoded); });
    }
    private void onPollResult(String encoded) {
        try {
            // The first decode unwraps evaluateJavascript's encoding into the inner JSON text. A
            // missing key comes back as the text null, which fails to parse as an object and ends
            // in the catch.
            Object decoded = new JSONTokener(encoded).nextValue();
            if (!(decoded instanceof String)) { fail("File operation unavailable."); return; }
            JSONObject status = new JSONObject((String) decoded);
            String state = status.optString("state");
            if (state.equals("error")) { fail("Could not prepare this file."); return; }
            // Any state other than ready or error, such as 'working', polls again after 100 ms on
            // the main handler.
            if (!state.equals("ready")) { main.postDelayed(this::poll, 100); return; }
            expected = status.getInt("length");
            if (expected < 0 || expected > LIMIT) { fail("File is too large to transfer safely."); return; }
            read();
        } catch (Exception caused) { fail("Could not read the file operation."); }
    }
    private void read() {
        if (!valid()) { fail("File operation interrupted."); return; }
        // cleanup() runs before the handler is called, so the handler may start a new transfer
        // right away.
        if (offset >= expected) { String payload = collected.toString(); Result done = result; cleanup(); done.done(payload); return; }
        // The slice end is clamped to expected. For example, 100,000 characters are read as
        // 0–48,000, 48,000–96,000 and 96,000–100,000.
        String lookup = JSONObject.quote(key), script = "window[" + lookup + "].data.slice(" + offset + "," + Math.min(expected, offset + CHUNK) + ")";
        web.evaluateJavascript(script, encoded -> {
            if (!lookup.equals(JSONObject.quote(key))) return;
            try {
                Object chunk = new JSONTokener(encoded).nextValue();
                // An empty or non-string chunk counts as a failure, so the loop can never repeat
                // without moving offset forward.
                if (!(chunk instanceof String) || ((String) chunk).length() == 0) throw new Exception();
                collected.append((String) chunk); offset += ((String) chunk).length(); read();
            } catch (Exception caused) { fail("File transfer was interrupted."); }
        });
    }
    void cancel() { if (busy) fail("File operation cancelled because the page changed."); }
    /**
     * The busy guard means a second fail after cleanup does nothing, and the handler is told only
     * once.
     */
    private void fail(String message) { if (!busy) return; Result failed = result; cleanup(); failed.failed(message); }
    private void cleanup() { web.evaluateJavascript("delete window[" + JSONObject.quote(key) + "]", null); busy = false; collected.setLength(0); main.removeCallbacksAndMessages(null); }
}
