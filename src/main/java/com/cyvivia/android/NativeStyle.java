/*
 * Applies the app's shared look to native buttons built in code. action() gives a general button a
 * rounded top-to-bottom gradient, an outline, a ripple and gold text. navigation() turns a
 * bottom-bar button into one of four icon tabs and highlights it when the current activity belongs
 * to that tab. All sizes pass through dp(), which scales by screen density and rounds to whole
 * pixels.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class NativeStyle {
    /**
     * Math.round rounds halves up; for example, 12dp at density 2.625 is 31.5, which becomes 32
     * px.
     */
    private static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    static void action(Context context, Button button) {
        GradientDrawable shape = new GradientDrawable(); shape.setColors(new int[]{0xFF1E242A, 0xFF11171C}); shape.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        shape.setCornerRadius(dp(context, 12)); shape.setStroke(dp(context, 1), 0xFF745437);
        // With a null mask the ripple is clipped to the gradient shape, so the touch effect
        // follows the rounded corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.rgb(70, 64, 44)), shape, null)); button.setTextColor(Brand.GOLD);
        button.setAllCaps(false); button.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        // These margins apply only while the button keeps these params; a parent that adds the
        // button with its own params replaces them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(context, 4), 0, dp(context, 4)); button.setLayoutParams(params);
    }

    /**
     * tab must be 0 to 3, because it indexes both the icon array and the description array; any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    static void navigation(Context context, Button button, int tab) {
        int[] icons = {R.drawable.nav_cards, R.drawable.nav_decks, R.drawable.nav_scan, R.drawable.nav_events};
        button.setCompoundDrawablesWithIntrinsicBounds(0, icons[tab], 0, 0); button.setCompoundDrawablePadding(dp(context, 2));
        button.setAllCaps(false); button.setTextColor(0xFFEDE8DA);
        // A workspace opened as a pool belongs to the events tab, otherwise to decks.
        boolean selected = context instanceof CollectionActivity && tab == 0 || (context instanceof DeckEditorActivity || context instanceof GuidedBuilderActivity) && tab == 1 ||
                context instanceof CameraActivity && tab == 2 || context instanceof WorkspaceActivity &&
                tab == (((Activity) context).getIntent().getBooleanExtra("pool", false) ? 3 : 1);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(selected ? 0xFF20282C : 0xFF0E1822);
        if (selected) { shape.setCornerRadius(dp(context, 8)); shape.setStroke(dp(context, 1), 0xFF745437); }
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30EFCC85), shape, null));
        button.setSelected(selected);
        // Gives screen readers a spoken label for each tab, in the same order as the icons.
        button.setContentDescription(new String[]{"Collection", "Decks", "Scan a card", "Event pools"}[tab]);
        button.setPadding(dp(context, 2), dp(context, 6), dp(context, 2), dp(context, 6));
    }
}
