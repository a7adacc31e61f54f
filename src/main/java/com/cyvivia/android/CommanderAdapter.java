/*
 * A dropdown adapter whose filter keeps names that contain the typed text anywhere, ignoring case.
 * The constructor keeps a fixed copy of the names as the search source, and each filter result
 * replaces the displayed list.
 */
package com.cyvivia.android;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CommanderAdapter extends ArrayAdapter<String> {
    private final List<String> all;

    CommanderAdapter(Context context, List<String> names) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(names));
        all = new ArrayList<>(names);
    }

    @Override public Filter getFilter() {
        return new Filter() {
            @Override protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes an empty needle, which every name contains; "Ur " is
                // matched as "ur".
                String needle = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT).trim();
                List<String> matches = new ArrayList<>();
                for (String name : all) if (name.toLowerCase(Locale.ROOT).contains(needle)) matches.add(name);
                FilterResults result = new FilterResults();
                result.values = matches;
                result.count = matches.size();
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override protected void publishResults(CharSequence constraint, FilterResults result) {
                // Notifications are paused so that clear and addAll cause one refresh instead of
                // two.
                setNotifyOnChange(false);
                clear();
                addAll((List<String>) result.values);
                notifyDataSetChanged();
            }
        };
    }
}
