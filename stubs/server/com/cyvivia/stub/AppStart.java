package com.cyvivia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvivia.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start's runner (stubs/start.sh), standing in for the Android host's part: it starts the API
 * stand-in, launches the launcher activity as the home screen would, follows the screen it hands
 * off to, prints the text that screen shows, and stops the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    ApiServer.start();
    try {
      Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      Activity shown = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      Intent next = shadowOf(shown).getNextStartedActivity();
      if (next != null) shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("== " + shown.getClass().getSimpleName() + " ==");
      print(shown.getWindow().getDecorView());
    } finally { ApiServer.stop(); }
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
    if (view instanceof WebView) System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
