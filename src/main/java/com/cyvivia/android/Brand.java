/*
 * Styles Android views and builds branded header blocks in code, with no layout files. canvas,
 * heading and round restyle an existing view, while mark, hero, section and tableHeader append new
 * views to a caller's vertical LinearLayout. The composite blocks reuse heading, round and emblem,
 * and the private dp helper converts every size from density-independent units to pixels. Colours
 * are written as ARGB ints.
 */
package com.cyvivia.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Brand {
  /**
   * Both are fully opaque ARGB colours: gold for accents and cream for body and heading text.
   */
  static final int GOLD = 0xfff1cf86, CREAM = 0xfff3e5c9;

  static void canvas(View root) {
    // Paints a three-stop diagonal gradient running from the top-left to the bottom-right corner.
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xff171b25, 0xff080b0f, 0xff14100e }));
  }

  static void heading(TextView view) {
    // Callers that want another colour must set it after this call, as mark and tableHeader do
    // with GOLD, since this sets cream.
    view.setTypeface(Typeface.create("serif", Typeface.BOLD));
    view.setTextColor(CREAM);
  }

  static void round(ImageView image) {
    GradientDrawable oval = new GradientDrawable(); oval.setShape(GradientDrawable.OVAL);
    // Clipping to the outline of the oval background crops the image to a circle.
    oval.setColor(0xff080b0f); image.setBackground(oval); image.setClipToOutline(true);
  }

  static void mark(Context context, LinearLayout parent) {
    // Adds an 88 dp round logo centred horizontally, then a spaced gold label padded 8 dp above
    // and 12 dp below.
    ImageView logo = new ImageView(context); logo.setImageResource(R.drawable.command_logo); round(logo);
    logo.setContentDescription("MTG Command Center logo");
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 88), dp(context, 88));
    lp.gravity = Gravity.CENTER_HORIZONTAL; parent.addView(logo, lp);
    TextView label = new TextView(context); label.setText("✦  MTG COMMAND CENTER"); label.setTextSize(16);
    // Setting GOLD after heading overrides the cream colour heading applies.
    heading(label); label.setTextColor(GOLD); label.setLetterSpacing(.06f);
    label.setPadding(0, dp(context, 8), 0, dp(context, 12)); parent.addView(label);
  }

  /**
   * Children are drawn in add order: art, then a darkening scrim, then text.
   */
  static void hero(Context context, LinearLayout parent, String title, String body) {
    FrameLayout frame = new FrameLayout(context);
    GradientDrawable surface = new GradientDrawable(); surface.setColor(0xff080b0f);
    // The rounded background defines the outline, so clipping keeps the art inside the 18 dp
    // corners.
    surface.setCornerRadius(dp(context, 18)); frame.setBackground(surface); frame.setClipToOutline(true);
    ImageView art = new ImageView(context); art.setImageResource(R.drawable.realm_art);
    // The artwork is decorative, so accessibility services skip it.
    art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The scrim darkens from a translucent tone at the top to nearly opaque at the bottom so the
    // text stays readable over the art.
    View scrim = new View(context); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x9910151b, 0xee080b0f }));
    frame.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(context, 20), dp(context, 24), dp(context, 20), dp(context, 24));
    ImageView logo = new ImageView(context); logo.setImageResource(R.drawable.command_logo); round(logo);
    logo.setContentDescription("MTG Command Center logo"); LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(context, 88), dp(context, 88));
    // The logo is centred with 12 dp of space before the eyebrow line.
    logoParams.gravity = Gravity.CENTER_HORIZONTAL; logoParams.bottomMargin = dp(context, 12); content.addView(logo, logoParams);
    TextView eyebrow = new TextView(context); eyebrow.setText("YOUR COLLECTION UNDER YOUR COMMAND"); eyebrow.setTextSize(11);
    eyebrow.setLetterSpacing(.12f); eyebrow.setTextColor(GOLD); content.addView(eyebrow);
    TextView headline = new TextView(context); headline.setText(title); headline.setTextSize(34);
    heading(headline); headline.setPadding(0, dp(context, 14), 0, dp(context, 12)); content.addView(headline);
    TextView copy = new TextView(context); copy.setText(body); copy.setTextSize(16);
    // Adds 3 dp of extra line spacing while keeping the spacing multiplier at 1.
    copy.setTextColor(CREAM); copy.setLineSpacing(dp(context, 3), 1); content.addView(copy);
    // Only the text column wraps its content, so it sets the frame's height while the art and
    // scrim stretch to fill it.
    frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // A transparent fill with a 1 dp stroke, set as the foreground so the border is drawn above
    // the children.
    GradientDrawable outline = new GradientDrawable(); outline.setColor(0); outline.setCornerRadius(dp(context, 18));
    outline.setStroke(dp(context, 1), 0xff9b7544); frame.setForeground(outline);
    // Leaves 16 dp below the block before the next sibling.
    LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); frameParams.setMargins(0, 0, 0, dp(context, 16));
    parent.addView(frame, frameParams);
  }

  static void section(Context context, LinearLayout parent, String title) {
    TextView section = new TextView(context); section.setText(title); section.setTextSize(23); heading(section);
    section.setPadding(0, dp(context, 16), 0, dp(context, 8)); parent.addView(section);
  }

  static void tableHeader(Context context, LinearLayout parent) {
    // Follows the same layering as hero, but with 16 dp corners, a flat scrim and a fixed title
    // and subtitle.
    FrameLayout frame = new FrameLayout(context);
    GradientDrawable surface = new GradientDrawable(); surface.setColor(0xff10151b);
    surface.setCornerRadius(dp(context, 16)); frame.setBackground(surface); frame.setClipToOutline(true);
    ImageView art = new ImageView(context); art.setImageResource(R.drawable.realm_art);
    art.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // A single colour with high alpha dims the art evenly instead of as a gradient.
    View scrim = new View(context); scrim.setBackgroundColor(0xdd090d12); frame.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(context, 14), dp(context, 16), dp(context, 14), dp(context, 16));
    TextView title = new TextView(context); title.setText("The War Room"); title.setTextSize(28);
    // heading runs first, gold replaces its cream, and emblem puts the logo before the title text.
    heading(title); title.setTextColor(GOLD); emblem(title); content.addView(title);
    // The line break splits the subtitle into two lines.
    TextView subtitle = new TextView(context); subtitle.setText("MTG COMMAND CENTER\nYOUR TABLE UNDER YOUR COMMAND");
    subtitle.setTextColor(GOLD); subtitle.setTextSize(11); subtitle.setLetterSpacing(.06f);
    subtitle.setPadding(0, dp(context, 10), 0, 0); content.addView(subtitle);
    frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    GradientDrawable outline = new GradientDrawable(); outline.setColor(0);
    outline.setCornerRadius(dp(context, 16)); outline.setStroke(dp(context, 1), 0xff745437); frame.setForeground(outline);
    // Leaves 8 dp below the header.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(context, 8);
    parent.addView(frame, params);
  }

  static void emblem(TextView view) {
    // The drawable is drawn beside the text at the start side, so it follows the layout direction.
    Drawable emblem = view.getContext().getDrawable(R.drawable.command_logo);
    // Explicit bounds are needed because setCompoundDrawablesRelative uses the drawable's own
    // bounds; this makes it a 36 dp square.
    int size = dp(view.getContext(), 36); emblem.setBounds(0, 0, size, size);
    view.setCompoundDrawablesRelative(emblem, null, null, null);
    view.setCompoundDrawablePadding(dp(view.getContext(), 8));
  }

  private static int dp(Context context, int value) {
    // Scales by screen density and rounds, so 88 dp at density 2.75 gives 242 pixels.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
