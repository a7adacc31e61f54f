/*
 * Base class for native screens: onCreate builds a top bar with Back and Menu, a scrolling
 * vertical box for content and a four-tab bar, and pads the root by system bar, keyboard and
 * cutout insets. Subclasses add content through label, field and button, which append to box in
 * call order, so they work only after super.onCreate has built the layout. Each screen is bound to
 * the user id read at creation: it finishes when no user is signed in or the id later changes, and
 * alive guards UI updates posted from work on worker.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared, touch-sized shell for native screens. */
abstract class NativeActivity extends Activity {
    protected LinearLayout box;
    protected TextView status;
    private boolean titleShown;
    /**
     * A single thread runs background tasks one at a time in submission order, and onDestroy stops
     * it.
     */
    protected ExecutorService worker = Executors.newSingleThreadExecutor();
    protected long uid;
    /**
     * Converts dp to pixels; at density 2.75, dp(48) = round(132.0) = 132.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ApiClient.initialize(this);
        uid = ApiClient.userId();
        // finish and return come before any view is built, so box and status stay unset in this
        // case.
        if (uid == 0) { finish(); return; }
        ScrollView scroll = new ScrollView(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        Brand.canvas(scroll);
        scroll.addView(box);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Brand.canvas(root);
        LinearLayout top = new LinearLayout(this);
        Button back = new Button(this);
        back.setText("Back");
        NativeStyle.action(this, back);
        back.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        back.setMinHeight(dp(48));
        back.setOnClickListener(view -> finish());
        top.addView(back);
        Button menu = new Button(this);
        menu.setText("Menu");
        NativeStyle.action(this, menu);
        menu.setMinHeight(dp(48));
        top.addView(menu);
        menu.setOnClickListener(view -> NativeNavigation.show(this));
        TextView appBar = new TextView(this);
        appBar.setText("✦ MTG Command");
        Brand.heading(appBar);
        Brand.emblem(appBar);
        appBar.setTextSize(20);
        appBar.setTextColor(Color.rgb(239, 204, 133));
        appBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the title whatever space the two buttons leave.
        top.addView(appBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(top);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout tabs = new LinearLayout(this);
        String[] labels = {"Home", "Collection", "Scan", "Menu"};
        for (int index = 0; index < labels.length; index++) {
            Button tab = new Button(this);
            tab.setText(labels[index]);
            NativeStyle.navigation(this, tab, index);
            tab.setTextSize(12);
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setMinHeight(dp(56));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Final copy of index for the click lambda: 3 opens the menu, and 0, 1 and 2 open the
            // dashboard, inventory and scanner paths.
            final int selected = index;
            tab.setOnClickListener(view -> {
                if (selected == 3) NativeNavigation.show(this);
                else NativeNavigation.open(this, selected == 0 ? "/?view=dashboard" : selected == 1 ? "/?view=inventory" : "/scanner");
            });
        }
        root.addView(tabs);
        setContentView(root);
        // On API 30 and above the typed inset API combines system bars, keyboard and cutout; older
        // versions use the system window insets. The insets are returned unconsumed so child views
        // still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets protectedArea = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                view.setPadding(protectedArea.left, protectedArea.top, protectedArea.right, protectedArea.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Requests an inset pass so the padding applies from the first layout.
        root.requestApplyInsets();
        // Created last and with empty text, so status never takes the heading style and everything
        // a subclass adds appears below it.
        status = label("");
    }

    /**
     * The first non-empty label becomes the 24sp heading. Later labels longer than 150 characters
     * collapse into a tappable help line whose dialog shows the full text, while a long first
     * label stays a heading.
     */
    protected TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(17);
        view.setTextColor(Color.rgb(237, 232, 218));
        view.setPadding(0, dp(8), 0, dp(8));
        if (!text.isEmpty() && !titleShown) {
            titleShown = true;
            view.setTextSize(24);
            Brand.heading(view);
        } else if (text.length() > 150) {
            view.setText("How to use this screen ⓘ");
            view.setTextSize(14);
            view.setMinHeight(dp(48));
            view.setTextColor(Color.rgb(239, 204, 133));
            view.setFocusable(true);
            view.setOnClickListener(tapped -> new AlertDialog.Builder(this).setTitle("Help").setMessage(text).setPositiveButton("Close", null).show());
        }
        box.addView(view);
        return view;
    }
    /**
     * Each field call takes the next of the four ids in order, giving its EditText a fixed id that
     * Android uses to save and restore the typed text.
     */
    private int fieldId = 0;
    private final int[] fieldIds = { R.id.native_field_0, R.id.native_field_1, R.id.native_field_2, R.id.native_field_3 };

    protected EditText field(String hint, String value) {
        // The caption goes through label, so a hint becomes the screen heading if no non-empty
        // label came before it.
        TextView caption = label(hint);
        caption.setTextSize(14);
        EditText field = new EditText(this);
        field.setId(fieldIds[fieldId++]);
        // Links the caption to the field so accessibility services announce it as the field's
        // label.
        caption.setLabelFor(field.getId());
        field.setMinHeight(dp(48));
        field.setHint(hint);
        field.setText(value);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.LTGRAY);
        box.addView(field);
        return field;
    }
    protected Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        NativeStyle.action(this, button);
        button.setMinHeight(dp(48));
        box.addView(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }
    /**
     * Also false once the signed-in user differs from the one read in onCreate, so late results
     * from a previous account are dropped.
     */
    protected boolean alive() { return !isDestroyed() && !isFinishing() && uid == ApiClient.userId(); }
    protected void error(Exception exception) {
        runOnUiThread(() -> {
            // ApiError messages are shown as they are; any other exception shows the generic
            // offline message.
            if (alive()) status.setText(exception instanceof ApiClient.ApiError ? exception.getMessage()
                : "Connection unavailable or entry could not be read. Your saved draft remains on this device.");
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Coming back after sign-out or an account switch closes the screen.
        if (ApiClient.userId() != uid) finish();
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones before teardown.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
