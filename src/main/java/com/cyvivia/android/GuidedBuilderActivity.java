/*
 * Redirects to the inventory view in builder mode through NativeNavigation, then finishes without
 * showing a layout.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.os.Bundle;

public final class GuidedBuilderActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeNavigation.open(this, "/?view=inventory&collectionMode=builder");
        finish();
    }
}
