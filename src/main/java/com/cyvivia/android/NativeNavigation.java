/*
 * Builds the app's slide-in navigation menu as a dialog and sends each choice either into the web
 * workspace or out to another app. show() stacks branded text, one styled button per TITLES entry
 * and a set of utility buttons into a scrolling column, and every button dismisses the dialog
 * before it acts. open() routes a path through WorkspacePolicy.route into WebWorkspaceActivity,
 * while external() passes a link to the system only for three accepted schemes. offline() lists
 * on-device screens and lets only two of them open without a signed-in account.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class NativeNavigation {
    /**
     * TITLES and ROUTES are parallel arrays, so TITLES[i] opens ROUTES[i]. Both must keep the same
     * length and order, and show() treats index 8 as the one external link.
     */
    static final String[] TITLES = {"Home", "Game Tools", "My Collection", "Draft Events", "Seller Hub", "Market Prices", "Settings", "Tip Your Host", "Support B.E.A.R."};
    static final String[] ROUTES = {"/?view=dashboard", "/static/tabletop/index.html", "/?view=inventory", "/?view=pools", "/?view=seller", "/?view=pricing", "/?view=settings", "/support", "https://bigeasyanimalrescue.org/ways-to-give/"};

    static void open(Activity activity, String route) {
        // CLEAR_TOP together with SINGLE_TOP reuses an existing WebWorkspaceActivity in the task.
        // That instance receives the new path instead of a second copy being stacked on top.
        activity.startActivity(new Intent(activity, WebWorkspaceActivity.class).putExtra("path", WorkspacePolicy.route(route)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Links whose scheme is anything other than https, mailto or venmo are dropped without any
     * message, including strings with no scheme. The BROWSABLE category limits handlers to apps
     * that accept links. Only the no-handler case is caught, and it is reported with a toast.
     */
    static void external(Activity activity, String value) {
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "venmo".equalsIgnoreCase(scheme)) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            }
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, "No app is available to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    static void action(Activity activity, LinearLayout parent, String label, Runnable route) {
        Button item = new Button(activity);
        item.setText(label); item.setAllCaps(false); NativeStyle.action(activity, item);
        // Keeps each entry at least 48dp tall; for example, at density 2.75 that is
        // Math.round(132.0) = 132 px.
        item.setMinHeight(Math.round(48f * activity.getResources().getDisplayMetrics().density));
        // The layout params passed to addView here replace any the style call set, so each entry
        // is full width with wrapped height.
        parent.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); item.setOnClickListener(v -> route.run());
    }

    static void show(Activity activity) {
        Dialog dialog = new Dialog(activity); ScrollView scroll = new ScrollView(activity); LinearLayout list = new LinearLayout(activity);
        // The 12dp padding is reused below for the text blocks and the window width.
        list.setOrientation(LinearLayout.VERTICAL); int padding = Math.round(12f * activity.getResources().getDisplayMetrics().density); list.setPadding(padding, padding, padding, padding);
        // Brand.mark is called after the scroll wrapper is attached but before the text blocks, so
        // anything it adds to list sits above them.
        Brand.canvas(list); scroll.addView(list); Brand.mark(activity, list);
        TextView title = new TextView(activity); title.setText("VETERAN-OWNED AND OPERATED"); title.setTextColor(Color.BLACK); title.setBackgroundColor(Brand.GOLD); title.setTextSize(12); title.setPadding(padding, padding, padding, padding); title.setGravity(Gravity.CENTER); list.addView(title);
        TextView branches = new TextView(activity); branches.setText("Army · Navy · Marine Corps\nAir Force · Space Force\nCoast Guard\n\nThank you for your service and sacrifice."); branches.setGravity(Gravity.CENTER); branches.setTextColor(Brand.CREAM); branches.setTextSize(12); branches.setPadding(padding, padding, padding, padding); list.addView(branches);
        // The last entry points to an outside site; all others are in-app routes.
        for (int index = 0; index < TITLES.length; index++) {
            // position copies index because the lambda needs an effectively final value. Each
            // entry dismisses the menu first, then index 8 goes to external() and the rest go to
            // open().
            int position = index; action(activity, list, TITLES[index], () -> { dialog.dismiss(); if (position == 8) external(activity, ROUTES[position]); else open(activity, ROUTES[position]); });
        }
        // The separator is 1 physical pixel high, not 1dp, and divides the route entries from the
        // utility actions.
        View separator = new View(activity); separator.setBackgroundColor(Brand.GOLD); list.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        action(activity, list, "Offline & local tools", () -> { dialog.dismiss(); offline(activity); });
        action(activity, list, "Check app updates", () -> { dialog.dismiss(); AppUpdates.check(activity, true); });
        action(activity, list, "Privacy Policy", () -> { dialog.dismiss(); open(activity, "/privacy-policy"); });
        // Sign-out runs ApiClient.signOut on the AppUpdates.WORK executor, off the UI thread. It
        // then returns to the UI thread to open the dashboard route, because starting an activity
        // belongs there. Cancel only closes the confirmation.
        action(activity, list, "Sign out", () -> { dialog.dismiss(); new AlertDialog.Builder(activity).setMessage("Sign out and clear private device copies, photos, drafts and pending additions? Export pending entries first.").setNegativeButton("Cancel", null).setPositiveButton("Sign out", (ignored, which) -> AppUpdates.WORK.execute(() -> { ApiClient.signOut(); activity.runOnUiThread(() -> open(activity, "/?view=dashboard")); })).show(); });
        // The width is the smaller of the screen width minus 12dp per side and 310dp. For example,
        // a 1080 px screen at density 3 gives min(1080 - 72, 930) = 930 px. The transparent
        // background lets the list's own canvas show, the window is pinned top-left at full
        // height, and if getWindow() returns null the default layout is kept.
        dialog.setContentView(scroll); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.LEFT | Gravity.TOP); window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - padding * 2, Math.round(310f * activity.getResources().getDisplayMetrics().density)), ViewGroup.LayoutParams.MATCH_PARENT); }
        dialog.show();
    }

    static void offline(Activity activity) {
        String[] choices = {"Saved Collection pages", "Saved decks", "Saved on-device game", "Photo / on-device OCR", "Pending additions", "Legacy welcome / restore", "Saved event pools"};
        // which is the tapped index in choices, so the order of that array and the mapping below
        // must stay in step.
        new AlertDialog.Builder(activity).setTitle("Offline & local tools — saved views may be incomplete").setItems(choices, (ignored, which) -> {
            // Only index 2 (on-device game) and index 5 (welcome/restore) open while signed out.
            // Every other choice needs a nonzero ApiClient.userId().
            if (which != 2 && which != 5 && ApiClient.userId() == 0) { Toast.makeText(activity, "Sign into your account to access its private saved work.", Toast.LENGTH_LONG).show(); return; }
            Class<?> target = which == 0 ? CollectionActivity.class : which == 1 ? WorkspaceActivity.class : which == 2 ? WarRoomActivity.class : which == 3 ? CameraActivity.class : which == 4 ? PendingActivity.class : which == 5 ? MainActivity.class : WorkspaceActivity.class;
            // Index 6 reuses WorkspaceActivity with pool=true, which NativeStyle.navigation reads
            // to highlight the events tab instead of decks. offline_home is sent as true for every
            // choice.
            activity.startActivity(new Intent(activity, target).putExtra("offline_home", true).putExtra("pool", which == 6));
        }).setNegativeButton("Close", null).show();
    }
}
