/*
 * Routes launches. Without the offline_home extra it opens the dashboard and finishes. With the
 * extra it builds a scrolling form in code, with email and password fields, a status line, a
 * sign-in button and a restore button. Sign-in runs on AppUpdates.WORK, then copies the account's
 * web cookie into the WebView cookie store before opening the dashboard. Restore starts
 * MigrationData.choose, whose picked document comes back through onActivityResult into
 * MigrationData.read.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The launcher. It hands off to the workspace; opened from the offline tools it shows the legacy
 * welcome, which needs no account: sign-in and the restore of saved local work.
 */
public final class MainActivity extends Activity {
    /**
     * Written from the click handler and from posted background results, always on the UI thread.
     */
    private TextView status;

    /**
     * Converts dp to pixels, rounded. At density 2.0, dp(48) is 96 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // ApiClient is set up before either branch, because both the hand-off and the form may
        // call it.
        ApiClient.initialize(this);
        if (!getIntent().getBooleanExtra("offline_home", false)) {
            NativeNavigation.open(this, "/?view=dashboard");
            // Finishing keeps this screen out of the back stack behind the dashboard.
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        Brand.canvas(scroll);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        scroll.addView(box);
        Brand.hero(this, box, "MTG Command", "Your collection, decks and event pools. Local tools keep working without signal.");
        Brand.section(this, box, "Sign in");
        EditText email = field(box, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(box, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        status = new TextView(this);
        status.setTextColor(Brand.CREAM);
        button(box, "Sign in", () -> {
            // Only the email is trimmed. Spaces in the password are kept.
            String user = email.getText().toString().trim(), secret = password.getText().toString();
            status.setText("Signing in…");
            AppUpdates.WORK.execute(() -> {
                try {
                    ApiClient.signIn(user, secret);
                    // The cookie is read on the worker right after signIn succeeds, so it belongs
                    // to the account that just signed in.
                    String cookie = ApiClient.webCookie();
                    // The WebView takes the new account's cookie, replacing an older session's.
                    runOnUiThread(() -> CookieManager.getInstance().setCookie(WorkspacePolicy.ORIGIN, cookie, set -> NativeNavigation.open(this, "/?view=dashboard")));
                } catch (Exception failure) {
                    // An ApiError message is shown as sent. Every other failure gets the generic
                    // connection text.
                    runOnUiThread(() -> status.setText(failure instanceof ApiClient.ApiError ? failure.getMessage() : "Sign-in unavailable. Check your connection and try again."));
                }
            });
        });
        // Added after the sign-in button, so progress and errors appear beneath it.
        box.addView(status);
        Brand.section(this, box, "Saved local work");
        button(box, "Restore saved local work", () -> MigrationData.choose(this));
        setContentView(scroll);
    }

    private EditText field(LinearLayout box, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setMinHeight(dp(48));
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(0xffc0c0c0);
        box.addView(field);
        return field;
    }

    private Button button(LinearLayout box, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        NativeStyle.action(this, button);
        // A 48 dp minimum gives every button the same touch height as the fields.
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        box.addView(button);
        return button;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, another request code or a result without a URI is ignored.
        if (request == MigrationData.REQUEST && result == RESULT_OK && data != null && data.getData() != null) MigrationData.read(this, data.getData());
    }
}
