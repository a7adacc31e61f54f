/*
 * Shows a confirmation dialog that runs a caller-supplied action only after the user ticks a
 * checkbox and presses Continue, and returns the dialog so the caller can dismiss it.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PermissionAcknowledgement {
    static AlertDialog show(Activity context, String title, String description, Runnable onAllowed) {
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20f * context.getResources().getDisplayMetrics().density); content.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(context); text.setText(description + "\n\nYou can cancel and continue using other tools. This acknowledgement does not replace Android's permission controls.");
        text.setTextSize(16); content.addView(text);
        CheckBox confirmation = new CheckBox(context); confirmation.setText("I understand and choose to allow this action."); confirmation.setChecked(false);
        confirmation.setMinHeight(Math.round(48f * context.getResources().getDisplayMetrics().density)); content.addView(confirmation);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(content).setPositiveButton("Continue", null).setNegativeButton("Cancel", null).create();
        dialog.show();
        // The positive button stays disabled until the box is ticked.
        Button allow = dialog.getButton(AlertDialog.BUTTON_POSITIVE); allow.setEnabled(false);
        confirmation.setOnCheckedChangeListener((button, checked) -> allow.setEnabled(checked));
        // Setting the button's own click listener replaces the dialog's auto-dismiss. The dialog
        // therefore closes itself, rechecks the box and only then runs onAllowed.
        allow.setOnClickListener(button -> { if (confirmation.isChecked()) { dialog.dismiss(); onAllowed.run(); } });
        return dialog;
    }
}
