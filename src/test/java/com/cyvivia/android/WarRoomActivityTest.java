package com.cyvivia.android;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarRoomActivityTest {
  static String text(View view) {
    StringBuilder out = new StringBuilder();
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
    return out.toString();
  }

  @Test public void setupShowsQuickSetup() {
    WarRoomActivity activity = Robolectric.buildActivity(WarRoomActivity.class).setup().get();
    assertTrue(text(activity.getWindow().getDecorView()).contains("Quick setup"));
  }
}
