/*
 * Runs a tabletop life and counter tracker on one screen. It loads a saved session from private
 * SharedPreferences, then shows a setup form, a compact battle grid or a detailed scrolling
 * layout. The session is one JSON envelope with three parts: "current" (the game state), "undo"
 * (up to 50 earlier states) and "history" (up to 200 timestamped messages). The fields state and
 * envelope mirror what was last committed. Most edits run through command, then
 * WarRoomState.change, then save, then render, so each successful change rebuilds the whole screen
 * from state. Dialogs for counters, commanders, reminders and dice reopen after each step so they
 * show the updated values.
 */
package com.cyvivia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds layout and persistence only. Game rules and state validation are delegated to
 * WarRoomState, and this class rebuilds views from scratch instead of updating them in place.
 */
public final class WarRoomActivity extends Activity {
    /**
     * Callback for the −/+ row built by step; it receives −1 or +1.
     */
    private interface Change { void apply(int delta); }
    /**
     * Callback for choose; it receives the tapped list position, which equals the seat index in
     * the players array.
     */
    private interface Pick { void apply(int player); }
    /**
     * state is the live game JSON and envelope wraps it with undo and history. damaged is set when
     * the stored session fails to load, and it keeps the app away from setup. reduceMotion mirrors
     * the stored preference.
     */
    private SharedPreferences prefs; private JSONObject state, envelope; private boolean damaged, reduceMotion;
    /**
     * root is the activity's content view and box is the column inside the scroll view that shell
     * builds. currentScroll lets shell keep the scroll position across rebuilds, and status shows
     * the outcome of the last save.
     */
    private LinearLayout root, box; private ScrollView currentScroll; private TextView status;
    /**
     * animatePlayer is −1 when nothing should be highlighted. command sets it for life changes and
     * each render clears it after drawing, so a highlight appears on one render only.
     */
    private int animatePlayer = -1, animateDelta;
    /**
     * Converts dp to pixels with the display density; for example, 12 at density 2.0 becomes 24
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Opens the saved session if one exists. Any parse or validation failure in the try block
     * marks it damaged instead of discarding it.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("war_room_local_v1", MODE_PRIVATE);
        reduceMotion = prefs.getBoolean("reduce_motion", false);
        // A missing key gives null, which leaves state null and leads to setup below.
        try { String raw = prefs.getString("session", null);
            // The current state is validated before the envelope is accepted, and each undo entry
            // is validated in the loop below.
            if (raw != null) { envelope = new JSONObject(raw); state = envelope.getJSONObject("current"); WarRoomState.validate(state);
                JSONArray undo = envelope.getJSONArray("undo"), history = envelope.getJSONArray("history");
                // These caps equal the trimming limits in save, so longer lists cannot come from a
                // normal save and are treated as damaged.
                if (undo.length() > 50 || history.length() > 200) throw new IllegalArgumentException("Invalid saved history");
                for (int i = 0; i < undo.length(); i++) WarRoomState.validate(undo.getJSONObject(i)); } }
        catch (Exception ignored) { damaged = true; }
        // The damaged screen has only the shell and a message, with no control that reaches setup
        // or save, so the stored string is never replaced from here.
        if (damaged) { shell(); label(box, "Saved game could not be read. It has been preserved. No new game will overwrite it.", 18); }
        else if (state == null) setup(); else render();
    }
    /**
     * Builds the scrolling layout used by setup, the damaged screen and the detailed view. It
     * replaces the content view every time it is called.
     */
    private void shell() {
        // The old offset is read before currentScroll is reassigned. setup and renderBattle set
        // currentScroll to null first, so the next shell starts at the top.
        int preserve = currentScroll == null ? 0 : currentScroll.getScrollY();
        ScrollView scroll = new ScrollView(this);
        // post defers scrollTo until after layout, when the new content is tall enough to scroll
        // to the old offset.
        currentScroll = scroll; scroll.post(() -> scroll.scrollTo(0, preserve));
        scroll.setFillViewport(true); Brand.canvas(scroll);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12)); scroll.addView(box);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the scroll view take the space left after pinEffects
        // inserts its strip at index 0 of root.
        Brand.canvas(root); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Pads root by system bars, cutouts and the keyboard so that content stays visible. API 30
        // and above use typed insets; older versions use the per-side system window values.
        setContentView(root); root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets bars = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom); }
            else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Insets are returned unconsumed. requestApplyInsets asks for a pass because the view
            // tree was just replaced.
            return insets; }); scroll.requestApplyInsets();
        Brand.heading(label(box, "✦ The War Room", 28));
        status = label(box, "Saved on this device · no connection needed", 14); status.setPadding(dp(6), 0, dp(6), 0);
        // The polite live region makes screen readers announce save messages written to status.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }
    /**
     * Creates a text view in the app's light text color and appends it to parent. Size 28 is the
     * one size that also gets the brand heading style.
     */
    private TextView label(LinearLayout parent, String text, int sizeSp) {
        TextView v = new TextView(this); v.setText(text); v.setTextSize(sizeSp);
        if (sizeSp == 28) Brand.heading(v); v.setTextColor(Color.rgb(237, 232, 218)); v.setPadding(dp(6), dp(8), dp(6), dp(8));
        parent.addView(v); return v;
    }
    /**
     * In horizontal rows, every button gets weight 1 and width 0, so the row splits its width
     * evenly. Vertical parents keep default parameters. Clearing the minimum widths lets several
     * buttons fit on a narrow row.
     */
    private Button button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setMinHeight(dp(48));
        b.setMinWidth(0); b.setMinimumWidth(0); NativeStyle.action(this, b);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(2), dp(4), dp(2), dp(4));
            b.setLayoutParams(lp); b.setTextSize(14); }
        parent.addView(b); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * The caption is linked to the input through a generated id so screen readers announce it.
     * Input is one line, capped at 80 characters.
     */
    private EditText field(LinearLayout parent, String labelText, String value) {
        TextView label = label(parent, labelText, 14);
        EditText f = new EditText(this); f.setId(View.generateViewId()); label.setLabelFor(f.getId());
        f.setTextColor(Color.WHITE); f.setText(value);
        f.setMinHeight(dp(48)); f.setSingleLine(true);
        f.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) }); parent.addView(f); return f;
    }
    /**
     * Options are shown in array order. Callers read getSelectedItemPosition and map it back
     * through parallel arrays.
     */
    private android.widget.Spinner select(LinearLayout parent, String labelText, String[] options) {
        TextView label = label(parent, labelText, 14); android.widget.Spinner s = new android.widget.Spinner(this);
        s.setId(View.generateViewId()); label.setLabelFor(s.getId());
        s.setMinimumHeight(dp(48)); s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
        parent.addView(s); return s;
    }
    /**
     * Called from every catch block. status is null only before the first shell or battle screen
     * exists, and an exception with no message gets a generic text.
     */
    private void error(Exception e) { if (status != null) status.setText(e.getMessage() == null ? "Could not save change. Previous game remains intact." : e.getMessage()); }
    // skipUndo: true when the current state must not be pushed onto the undo stack
    private void save(JSONObject next, String message, boolean skipUndo) throws JSONException {
        // With no envelope, empty undo and history lists are created. Otherwise a copy is edited,
        // so a failed commit leaves the in-memory envelope unchanged.
        JSONObject env = envelope == null ? new JSONObject().put("undo", new JSONArray()).put("history", new JSONArray()) : WarRoomState.copy(envelope);
        JSONArray undo = env.getJSONArray("undo"), undoOut = new JSONArray();
        // The outgoing state is pushed before trimming, so it is always kept as the newest undo
        // entry.
        if (!skipUndo && state != null) undo.put(state);
        // Keeps the newest 50 entries; with 51 entries the loop starts at index 1 and drops the
        // oldest.
        for (int i = Math.max(0, undo.length() - 50); i < undo.length(); i++) undoOut.put(undo.get(i));
        JSONArray hist = env.getJSONArray("history"), histOut = new JSONArray();
        // The message is appended first and the list is then cut to the newest 200, as with undo.
        hist.put(new JSONObject().put("at", System.currentTimeMillis()).put("text", message));
        for (int i = Math.max(0, hist.length() - 200); i < hist.length(); i++) histOut.put(hist.get(i));
        env.put("current", next).put("undo", undoOut).put("history", histOut);
        // commit writes synchronously and returns false on failure. Throwing here, before the
        // fields are assigned, keeps memory matching what is on disk.
        if (!prefs.edit().putString("session", env.toString()).commit()) throw new IllegalStateException("Storage unavailable. Change was not applied.");
        // Fields change only after a successful commit. The status text is set after render
        // because render creates a new status view.
        envelope = env; state = next; render(); status.setText("Saved · " + message); }
    /**
     * Single entry point for rule-based changes. It passes a shared argument list to
     * WarRoomState.change; slots an action doesn't use are 0 or empty. text becomes the history
     * message, and for rename and commander actions it is also the new value.
     */
    private void command(String action, int player, int caster, int commander, String counter, int delta, String text) {
        try { JSONObject next = WarRoomState.change(state, action, player, caster, commander, counter, delta, text);
            // Only life counter changes get a highlight. The values are set before save because
            // save calls render, which reads them.
            if (action.equals("counter") && counter.equals("life")) { animatePlayer = player; animateDelta = delta; }
            save(next, text, false); }
        // A change that was not saved leaves no highlight for a later render.
        catch (Exception error) { animatePlayer = -1; error(error); }
    }
    /**
     * Restores the newest undo entry. An empty list raises an error that the outer catch shows in
     * status.
     */
    private void undo() { try { JSONArray undo = envelope.getJSONArray("undo"); if (undo.length() == 0) throw new IllegalArgumentException("Nothing to undo");
        // previous is copied before the in-place remove on the next line changes the live
        // envelope, so a failed save can put it back.
        JSONObject restored = WarRoomState.copy(undo.getJSONObject(undo.length() - 1)), previous = WarRoomState.copy(envelope);
        // The revision continues from the current state instead of the restored one. For example,
        // current 7 and restored 6 are saved as 8, so revisions keep rising.
        undo.remove(undo.length() - 1); restored.put("revision", state.getInt("revision") + 1);
        // skipUndo is true so the state being undone is not pushed back. An undo therefore cannot
        // itself be undone.
        try { save(restored, "Undo last change", true); } catch (Exception error) { envelope = previous; throw error; } }
        catch (Exception e) { error(e); } }
    /**
     * The action runs only on Confirm; Cancel just closes the dialog.
     */
    private void confirm(String text, Runnable action) {
        new AlertDialog.Builder(this).setMessage(text).setNegativeButton("Cancel", null).setPositiveButton("Confirm", (d, w) -> action.run()).show();
    }
    /**
     * Builds the new-game form. Nothing is saved until Start game succeeds, so the previous game
     * stays on disk until then.
     */
    private void setup() {
        // Clearing the remembered scroll view makes shell open the form at the top.
        currentScroll = null;
        // values lines up by position with the game-type spinner entries below.
        shell(); label(box, "Quick setup", 22); final String[] values = { "commander", "standard", "draft", "2hg", "custom" };
        android.widget.Spinner game = select(box, "Game type", new String[] { "Commander / Commander pod", "Standard / Modern / Draft / Sealed", "Commander Draft", "Two-Headed Giant", "Custom tabletop" });
        android.widget.Spinner count = select(box, "Players", new String[] { "2", "3", "4", "5", "6", "7", "8" });
        // The player count is 2 plus the spinner position, so selection 2 means four players.
        count.setSelection(2); EditText life = field(box, "Starting life", "40");
        life.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); box.addView(names);
        // Rebuilds every name field from scratch, so names already typed are lost when the count
        // or game type changes.
        ArrayList<EditText> fields = new ArrayList<>(); Runnable rebuild = () -> { names.removeAllViews(); fields.clear();
            // Two-Headed Giant (position 3) labels pairs by seat: i/2+1 puts seats 0–1 in Team 1
            // and seats 2–3 in Team 2.
            int n = 2 + count.getSelectedItemPosition(); for (int i = 0; i < n; i++) fields.add(field(names, "Player " + (i + 1) + (game.getSelectedItemPosition() == 3 ? " · Team " + (i / 2 + 1) : ""), "Player " + (i + 1))); };
        count.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int i, long id) { rebuild.run(); }
            public void onNothingSelected(android.widget.AdapterView<?> p) { } });
        game.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Two-Headed Giant locks the count at four. Starting life is 40 for positions 0 and 2,
            // 30 for team games and 20 otherwise, and only Custom (position 4) lets the user edit
            // it.
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int i, long id) { boolean team = i == 3; count.setEnabled(!team); if (team) count.setSelection(2); life.setText(i == 0 || i == 2 ? "40" : i == 4 ? "20" : team ? "30" : "20"); life.setEnabled(i == 4); rebuild.run(); }
            public void onNothingSelected(android.widget.AdapterView<?> p) { } }); rebuild.run();
        // Names are taken in field order, so seat i gets the i-th name. An empty or non-numeric
        // life value makes parseInt throw, which goes to error.
        button(box, "Start game", () -> { try { String[] n = new String[fields.size()]; for (int i = 0; i < n.length; i++) n[i] = fields.get(i).getText().toString();
            JSONObject next = WarRoomState.create(n.length, values[game.getSelectedItemPosition()], Integer.parseInt(life.getText().toString()), n);
            // The envelope is nulled so save builds an empty undo and history for the new game.
            // skipUndo=true keeps the old game out of the new undo stack. If the commit fails, the
            // old envelope comes back and storage still holds the old game.
            JSONObject backup = envelope; envelope = null; try { save(next, "Game started", true); } catch (Exception e) { envelope = backup; throw e; } } catch (Exception e) { error(e); } });
        // Help is available before any game exists.
        button(box, "How to use", this::help);
        // Shown only when a game is loaded, that is, when setup was reached through New game; this
        // button goes back without changing anything.
        if (state != null) button(box, "Return to saved game", this::render);
        label(box, "Private on-device sessions. 2HG shares team life and poison. Other counters and commander damage remain per player. Advanced features are optional.", 15);
    }
    /**
     * Returns the stored name with an eliminated suffix. Any lookup failure, such as a bad index,
     * gives the plain "Player".
     */
    private String pname(int p) { try { JSONObject player = WarRoomState.player(state, p);
        return player.getString("name") + (player.optBoolean("eliminated") ? " (eliminated)" : ""); } catch (Exception e) { return "Player"; } }
    /**
     * Builds the detailed layout in this order: shell, the pinned effects strip above the scroll
     * view, the turn line, the global buttons, then a grid of seat tiles.
     */
    private void renderDetailed() { try { shell(); pinEffects(); boolean ended = state.getBoolean("ended"); int active = state.getInt("active"), players = state.getJSONArray("players").length();
        label(box, (ended ? "Ended · " : "") + "Turn " + state.getInt("turn") + " · " + pname(active) + (WarRoomState.team(state) ? " (team turn)" : ""), 18);
        LinearLayout global = new LinearLayout(this); global.setOrientation(LinearLayout.HORIZONTAL); box.addView(global);
        button(global, "Next turn", () -> command("next", 0, 0, 0, "", 0, "Next turn")).setEnabled(!ended); button(global, "Undo", this::undo); button(global, "History", this::history);
        // Wide screens (650dp or more) use up to 4 columns, others 2. For example, 6 players at
        // 700dp give rows of 4 and 2.
        int width = getResources().getConfiguration().screenWidthDp, columns = width >= 650 ? Math.min(4, players) : 2;
        for (int i = 0; i < players; i += columns) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); box.addView(row);
            // seat is a per-iteration copy so each tile's lambdas capture their own index.
            for (int offset = i; offset < Math.min(players, i + columns); offset++) { int seat = offset; JSONObject p = WarRoomState.player(state, offset); LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL);
            tile.setPadding(dp(6), dp(8), dp(6), dp(8)); tile.setBackgroundColor(offset == active || WarRoomState.team(state) && offset / 2 == active / 2 ? Color.rgb(39, 47, 44) : Color.rgb(20, 33, 44));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); row.addView(tile, lp);
            // Seat colors are indexed by the player's color value 0–7, in the same order as the
            // Seat color dialog.
            int[] colors = { 0xff7598bd, 0xff95b57a, 0xffc79088, 0xffb29ac9, 0xffcfb36e, 0xff86bfc2, 0xffc799b7, 0xffaab1bc };
            GradientDrawable seatCard = new GradientDrawable(); seatCard.setColors(new int[] { 0xff1e242a, 0xff11171c }); seatCard.setCornerRadius(dp(12));
            // The active seat, or both seats of the active team, gets a gold border; teammates
            // share offset/2, so seats 2 and 3 both map to team 1.
            seatCard.setStroke(dp(2), offset == active || WarRoomState.team(state) && offset / 2 == active / 2 ? 0xffefcc85 : colors[p.optInt("color", 0)]);
            tile.setBackground(seatCard);
            // Rotation comes from the player's stored value, which the Rotate seat action changes.
            tile.setRotation(p.getInt("rotation")); TextView name = label(tile, pname(offset), 18);
            name.setTypeface(null, android.graphics.Typeface.BOLD); if (WarRoomState.team(state)) label(tile, "Team " + (offset / 2 + 1) + " · shared", 12);
            if (p.getBoolean("eliminated")) label(tile, "Eliminated", 14); else if (offset == active || WarRoomState.team(state) && offset / 2 == active / 2) label(tile, "Active turn", 14);
            // Life is read through WarRoomState.resource instead of the player object, so the
            // number shown is whatever record that method returns for the seat.
            TextView life = label(tile, String.valueOf(WarRoomState.resource(state, offset, "life").getInt("life")), 52); life.setGravity(Gravity.CENTER);
            life.setContentDescription(pname(offset) + (WarRoomState.team(state) ? " team" : "") + " life " + life.getText());
            // In team games the highlight also covers the teammate, because both tiles show the
            // changed value.
            if (animatePlayer == offset || animatePlayer >= 0 && WarRoomState.team(state) && animatePlayer / 2 == offset / 2) {
                life.setTextColor(animateDelta > 0 ? 0xffa0eabe : 0xffffb498);
                // Scaling is skipped when the user chose reduced motion or when the system
                // animator duration scale is 0.
                if (!reduceMotion && android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0) {
                    life.setScaleX(.92f); life.setScaleY(.92f); life.animate().scaleX(1f).scaleY(1f).setDuration(180).start(); } }
            // A single space keeps the line, so tile height does not jump between highlighted and
            // plain renders.
            label(tile, animatePlayer == offset || animatePlayer >= 0 && WarRoomState.team(state) && animatePlayer / 2 == offset / 2 ? (animateDelta > 0 ? "+" : "") + animateDelta + " life" : " ", 14).setPadding(dp(6), 0, dp(6), 0);
            LinearLayout controls = new LinearLayout(this); controls.setOrientation(LinearLayout.HORIZONTAL); tile.addView(controls);
            // delta is captured per loop pass, so the first button sends −1 and the second +1.
            for (int delta : new int[] { -1, 1 }) { Button b = button(controls, delta < 0 ? "−" : "+", () -> command("counter", seat, 0, 0, "life", delta,
                pname(seat) + " life " + (delta > 0 ? "+1" : "−1"))); b.setTextSize(28); b.setMinHeight(dp(64));
                b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); b.setContentDescription((delta < 0 ? "Decrease " : "Increase ") + pname(offset) + (WarRoomState.team(state) ? " team" : "") + " life"); b.setEnabled(!ended); }
            // A non-empty string from WarRoomState.warnings is shown in an amber color.
            String warn = WarRoomState.warnings(state, offset); if (!warn.isEmpty()) label(tile, warn, 14).setTextColor(0xffffc896);
            // monarch and initiative store a seat index; a seat sees the label only when the index
            // equals its own.
            for (String d : new String[] { "monarch", "initiative" }) if (state.getInt(d) == offset) label(tile, d, 14);
            button(tile, "Counters / commanders", () -> manage(seat)); }}
        // The highlight is cleared after every tile is drawn, so the next render with no life
        // change shows none.
        animatePlayer = -1; button(box, "Add hex / reminder", this::addReminder).setEnabled(!ended); button(box, "Active effects / reminders", this::effectDialog);
        button(box, ended ? "Resume game" : "End game", () -> { if (ended) command("resume", 0, 0, 0, "", 0, "Game resumed"); else confirm("End game? It remains saved and can be resumed.", () -> command("end", 0, 0, 0, "", 0, "Game ended")); });
        // Confirming only opens setup. The current game stays saved until Start game succeeds.
        button(box, "New game", () -> confirm("Replace this game's counters, names and history when you press Start game?", this::setup));
        // The preference is written with apply (asynchronous) and the screen is rebuilt at once
        // from the updated field.
        button(box, reduceMotion ? "Animations off · enable" : "Animations on · reduce motion", () -> { reduceMotion = !reduceMotion; prefs.edit().putBoolean("reduce_motion", reduceMotion).apply(); render(); });
        button(box, "How to use", this::help); } catch (Exception e) { error(e); } }
    /**
     * value is a snapshot taken when the row is built. Callers dismiss and reopen their dialog
     * after each change so the label shows the new number.
     */
    private void step(LinearLayout parent, String name, int value, Change change) { label(parent, name + ": " + value, 16);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); parent.addView(row); Button minus = button(row, "−", () -> change.apply(-1)), plus = button(row, "+", () -> change.apply(1));
        minus.setContentDescription("Decrease " + name); plus.setContentDescription("Increase " + name); }
    /**
     * The list is built in seat order, so the tapped position passed to pick is the seat index.
     */
    private void choose(String title, Pick pick) { int n = state.optJSONArray("players").length(); String[] names = new String[n]; for (int i = 0; i < n; i++) names[i] = pname(i);
        new AlertDialog.Builder(this).setTitle(title).setItems(names, (d, w) -> pick.apply(w)).setNegativeButton("Cancel", null).show(); }
    /**
     * The text is capped at 80 characters like form fields, and action runs only on Save.
     */
    private void prompt(String title, String initial, java.util.function.Consumer<String> action) {
        EditText field = new EditText(this); field.setText(initial); field.setSingleLine(true); field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        new AlertDialog.Builder(this).setTitle(title).setView(field).setNegativeButton("Cancel", null).setPositiveButton("Save", (d, w) -> action.accept(field.getText().toString())).show();
    }
    /**
     * Builds a per-player dialog. Each control dismisses it, runs command (which renders) and then
     * calls manage again, so the reopened dialog reads the state after the change.
     */
    private void manage(int player) { try { ScrollView scroll = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(12)); scroll.addView(body); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(pname(player)).setView(scroll).setNegativeButton("Close", null).create();
        label(body, "Commander combat damage · lose at 21 from one commander", 18);
        // The commander section appears only when WarRoomState.commanders reports that the game
        // uses commanders.
        JSONArray players = state.getJSONArray("players"); if (WarRoomState.commanders(state)) { boolean any = false;
            for (int owner = 0; owner < players.length(); owner++) { JSONArray commanders = WarRoomState.player(state, owner).getJSONArray("commanders");
                for (int c = 0; c < commanders.length(); c++) { int source = owner, index = c;
                    // Damage is keyed "owner:commander:target"; for example "1:0:3" is player 1's
                    // first commander against player 3. A missing key reads as 0.
                    step(body, pname(owner) + " / " + commanders.getJSONObject(c).getString("name"), state.getJSONObject("damage").optInt(owner + ":" + c + ":" + player),
                        delta -> { dialog.dismiss(); command("damage", player, source, index, "", delta, "Commander combat damage adjusted"); manage(player); });
                    // The infect flag uses the same three-part key as the damage map.
                    String mode = damageIsInfect(owner, c, player) ? "Infect ON · damage gives poison" : "Infect OFF · damage reduces life";
                    button(body, mode, () -> { dialog.dismiss(); command("damageMode", player, source, index, "", 0, "Commander damage mode changed"); manage(player); });
                    any = true; } }
            if (!any) label(body, "Add each player's commander below to track distinct damage sources.", 14); }
        else label(body, "Commander damage does not apply to this game type.", 14);
        // The thresholds 15 (team) and 10 appear only in this label; counting is done by
        // WarRoomState.
        step(body, (WarRoomState.team(state) ? "Team " : "") + "Poison / Infect · lose at " + (WarRoomState.team(state) ? 15 : 10),
            WarRoomState.resource(state, player, "poison").getInt("poison"), delta -> { dialog.dismiss(); command("counter", player, 0, 0, "poison", delta, pname(player) + " poison adjusted"); manage(player); });
        label(body, "Infect gives poison instead of life loss. Commander infect mode updates both commander damage and poison together; do not enter it twice. Toxic deals normal damage plus its printed poison value. Poison from every source shares one total.", 14);
        // The toggle label follows the player's cannotLose flag. Enabling or disabling it requires
        // a confirmation.
        button(body, WarRoomState.player(state, player).optBoolean("cannotLose") ? "Cannot-lose effect ON · disable" : "Cannot-lose effect OFF · enable", () -> { dialog.dismiss();
            confirm("Change the active card-effect override? Only enable while an effect says this player cannot lose.", () -> { command("lossOverride", player, 0, 0, "", 0, pname(player) + " cannot-lose effect changed"); manage(player); }); });
        // lossReason is shown only when the player object has that key.
        if (WarRoomState.player(state, player).has("lossReason")) label(body, WarRoomState.player(state, player).getString("lossReason"), 16);
        // Counters missing from the resource object read as 0 through optInt. The label comes from
        // counterLabel.
        for (String key : new String[] { "energy", "experience", "rad", "storm", "manaW", "manaU", "manaB", "manaR", "manaG", "manaC", "roundWins" }) step(body,
            (WarRoomState.team(state) && key.equals("poison") ? "Team " : "") + counterLabel(key), WarRoomState.resource(state, player, key).optInt(key), delta -> { dialog.dismiss(); command("counter", player, 0, 0, key, delta, pname(player) + " " + key + " adjusted"); manage(player); });
        // A seat that holds the designation sends −1 to clear it; any other seat sends its own
        // index to claim it.
        for (String d : new String[] { "monarch", "initiative" }) button(body, (state.getInt(d) == player ? "Clear " : "Claim ") + d, () -> { dialog.dismiss();
            command("designation", state.optInt(d) == player ? -1 : player, 0, 0, d, 0, pname(player) + " " + d); manage(player); });
        if (WarRoomState.commanders(state)) { label(body, "Commander combat damage automatically reduces life, or adds poison with infect. Do not enter it twice. Casts count only from the command zone, separately per caster.", 14); JSONArray commanders = WarRoomState.player(state, player).getJSONArray("commanders");
            // Casts are keyed "p" plus the caster's seat. The tax shown is 2 per prior cast, so 3
            // casts show {6}.
            for (int i = 0; i < commanders.length(); i++) { JSONObject commander = commanders.getJSONObject(i); label(body, commander.getString("name"), 20); int cast = commander.getJSONObject("casters").optInt("p" + player);
                // A player's own casts pass that seat as both the player and caster arguments.
                int commanderIndex = i; step(body, "Your casts · next tax {" + cast * 2 + "}", cast, delta -> { dialog.dismiss(); command("cast", player, player, commanderIndex, "", delta, pname(player) + " cast adjusted"); manage(player); });
                button(body, "Other caster", () -> { dialog.dismiss(); choose("Choose caster", caster -> castDialog(player, commanderIndex, caster)); });
                button(body, "Record combat damage", () -> { dialog.dismiss(); choose("Who received combat damage?", target -> damageDialog(player, commanderIndex, target)); }); }
            // The typed commander name travels in the text argument, which is also its history
            // message.
            button(body, "Add separate commander", () -> { dialog.dismiss(); prompt("Commander identity / name", "", value -> { command("commander", player, 0, 0, "", 0, value); manage(player); }); }); }
        // Rotate and elimination changes do not reopen the dialog, because the rebuilt screen
        // shows their result.
        button(body, "Rotate seat", () -> { dialog.dismiss(); command("rotate", player, 0, 0, "", 0, pname(player) + " rotated"); });
        button(body, "Rename player", () -> { dialog.dismiss(); prompt("Player name", pname(player), value -> { command("rename", player, 0, 0, "", 0, value); manage(player); }); });
        button(body, WarRoomState.player(state, player).getBoolean("eliminated") ? "Restore player" : "Mark eliminated", () -> { dialog.dismiss();
            confirm("Confirm status change" + (WarRoomState.team(state) ? " for both teammates?" : "?"), () -> { command("eliminate", player, 0, 0, "", 0, pname(player) + " elimination status changed"); }); });
        // The tapped position (0–7) is sent in the delta slot and matches the order of the colors
        // array in renderDetailed.
        button(body, "Seat color", () -> new AlertDialog.Builder(this).setTitle("Seat color").setItems(new String[] { "Blue", "Green", "Red", "Purple", "Gold", "Teal", "Rose", "Silver" },
            (d, color) -> { dialog.dismiss(); command("color", player, 0, 0, "", color, pname(player) + " seat color changed"); manage(player); }).show());
        dialog.show(); } catch (Exception e) { error(e); } }
    /**
     * ref lets the step lambda reach a dialog that is created after the layout is built.
     */
    private void castDialog(int player, int commander, int caster) { try {
        final AlertDialog[] ref = { null }; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        // The commander belongs to player, and the count is read for the chosen caster's seat.
        JSONObject c = WarRoomState.commander(state, player, commander); int count = c.getJSONObject("casters").optInt("p" + caster);
        ref[0] = new AlertDialog.Builder(this).setTitle(c.getString("name") + " / " + pname(caster)).setView(box).setNegativeButton("Close", null).create();
        // The caster goes in the player slot and the owner in the caster slot, the same pattern as
        // the own-cast row in manage.
        step(box, "Casts · next tax {" + count * 2 + "}", count, delta -> { ref[0].dismiss(); command("cast", caster, player, commander, "", delta, pname(caster) + " cast adjusted"); castDialog(player, commander, caster); });
        ref[0].show(); } catch (Exception e) { error(e); } }
    /**
     * Returns false when the damageModes map is absent or has no entry for this
     * owner:commander:target key.
     */
    private boolean damageIsInfect(int owner, int commander, int player) { JSONObject modes = state.optJSONObject("damageModes"); return modes != null && modes.optBoolean(owner + ":" + commander + ":" + player); }
    /**
     * The third parameter is the seat chosen as receiving combat damage; player and commander
     * identify the source commander.
     */
    private void damageDialog(int player, int commander, int caster) { try { final AlertDialog[] ref = { null };
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        ref[0] = new AlertDialog.Builder(this).setTitle(WarRoomState.commander(state, player, commander).getString("name") + " → " + pname(caster))
            .setView(box).setNegativeButton("Close", null).create();
        button(box, damageIsInfect(player, commander, caster) ? "Infect ON · damage gives poison" : "Infect OFF · damage reduces life", () -> {
            // The receiver goes in the player slot and the owner in the caster slot, so
            // WarRoomState builds the same owner:commander:target key used to read damage.
            ref[0].dismiss(); command("damageMode", caster, player, commander, "", 0, "Commander damage mode changed"); damageDialog(player, commander, caster); });
        label(box, "Each adjustment changes commander damage and life (or poison with infect) together. Do not enter it twice. For corrections, use the original damage mode or Undo.", 14);
        // The value is read with owner, commander and receiver in that order, matching the keys in
        // manage.
        step(box, "Combat damage", state.getJSONObject("damage").optInt(player + ":" + commander + ":" + caster), delta -> { ref[0].dismiss();
            command("damage", caster, player, commander, "", delta, "Commander combat damage adjusted"); damageDialog(player, commander, caster); });
        ref[0].show(); } catch (Exception e) { error(e); } }
    /**
     * −1 means a new reminder instead of editing an existing one.
     */
    private void addReminder() { addReminder(-1); }
    /**
     * Builds the reminder form, filling it from reminders[edit] when edit is 0 or more.
     */
    private void addReminder(int edit) { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(12), dp(12), dp(12), dp(12));
        int n = state.optJSONArray("players").length(); String[] names = new String[n]; for (int i = 0; i < n; i++) names[i] = pname(i);
        android.widget.Spinner source = select(box, "Source player (controller)", names), target = select(box, "Affected player", names);
        // The default target is seat 2 in team games (the first seat of the other team) and seat 1
        // otherwise, which assumes at least that many seats exist.
        target.setSelection(WarRoomState.team(state) ? 2 : 1);
        android.widget.Spinner kind = select(box, "Context", new String[] { "Triggered effect", "Attack cost", "Curse", "Leyline effect", "Ongoing effect" });
        EditText name = field(box, "Effect identity / card name", ""), note = field(box, "Context / note", "Manual reminder; acknowledge at the table");
        // Each preset fills the context, name and note fields with fixed text; the user can still
        // edit them before saving.
        button(box, "Rhystic Study preset", () -> { kind.setSelection(0); name.setText("Rhystic Study");
            note.setText("Opponent cast: check payment or optional draw at trigger resolution"); });
        button(box, "Ghostly Prison preset", () -> { kind.setSelection(1); name.setText("Ghostly Prison");
            note.setText("Affected attacker: check costs per creature attacking the source player"); });
        if (edit >= 0) try { JSONObject old = state.getJSONArray("reminders").getJSONObject(edit); source.setSelection(old.getInt("source"));
            // The stored kind code maps back to a spinner position through the same order used
            // when saving.
            target.setSelection(old.getInt("target")); kind.setSelection(java.util.Arrays.asList("trigger", "attack", "curse", "leyline", "ongoing").indexOf(old.getString("kind")));
            // A failure while loading the old reminder is reported, but the dialog still opens.
            name.setText(old.getString("name")); note.setText(old.getString("note")); } catch (Exception error) { error(error); }
        ScrollView scroll = new ScrollView(this); scroll.addView(box); AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Hex / manual reminder").setView(scroll).setNegativeButton("Cancel", null).setPositiveButton("Add", null).create();
        // Replace the default click handler so the dialog stays open when saving fails
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try {
            // Spinner positions map to stored codes in this fixed order.
            String selectedKind = new String[] { "trigger", "attack", "curse", "leyline", "ongoing" }[kind.getSelectedItemPosition()];
            // New reminders go to WarRoomState.reminder and edits to editReminder, both building a
            // fresh state that save then commits with an undo entry.
            JSONObject next = edit < 0 ? WarRoomState.reminder(state, source.getSelectedItemPosition(), target.getSelectedItemPosition(),
                name.getText().toString(), selectedKind, note.getText().toString()) : WarRoomState.editReminder(state, edit, source.getSelectedItemPosition(),
                target.getSelectedItemPosition(), name.getText().toString(), selectedKind, note.getText().toString());
            // The dialog closes only after a successful save. On failure the message goes to
            // status and a toast, and the form stays open with its input.
            save(next, "Hex / reminder added", false); dialog.dismiss(); } catch (Exception error) { error(error); Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show(); } }));
        dialog.show(); }
    /**
     * Lists entries newest first with an HH:mm:ss time. A read error stops the loop, and the
     * dialog shows whatever was built so far.
     */
    private void history() { StringBuilder text = new StringBuilder(); try { JSONArray history = envelope.getJSONArray("history"); for (int i = history.length() - 1; i >= 0; i--) text.append(DateFormat.format("HH:mm:ss", history.getJSONObject(i).getLong("at"))).append(" · ").append(history.getJSONObject(i).getString("text")).append('\n'); } catch (Exception e) { error(e); }
        new AlertDialog.Builder(this).setTitle("Recent change history").setMessage(text.toString()).setPositiveButton("Close", null).show(); }
    /**
     * The compact battle screen is the default when the preference has never been set.
     */
    private void render() { if (prefs.getBoolean("compact_battle", true)) renderBattle(); else renderDetailed(); }

    /**
     * Builds a full-height grid with no scroll view. currentScroll is cleared so a later shell
     * starts at the top.
     */
    private void renderBattle() { try { currentScroll = null;
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); Brand.canvas(root);
        root.setPadding(dp(6), 0, dp(6), 0); setContentView(root);
        // The base 6dp side padding is added to the insets. The keyboard inset is not requested
        // here, unlike in shell.
        root.setOnApplyWindowInsetsListener((v, insets) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left + dp(6), bars.top, bars.right + dp(6), bars.bottom); }
            else v.setPadding(insets.getSystemWindowInsetLeft() + dp(6), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight() + dp(6), insets.getSystemWindowInsetBottom()); return insets; }); root.requestApplyInsets();
        // pinEffects puts its strip at index 0, above the top bar added next.
        pinEffects();
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); root.addView(top);
        TextView heading = label(top, "The War Room · Turn " + state.getInt("turn"), 14); Brand.heading(heading); Brand.emblem(heading); heading.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Menu positions map to actions in order. Item 4 reads state when tapped to choose between
        // resume and end.
        button(top, "Menu", () -> new AlertDialog.Builder(this).setTitle("The War Room").setItems(new String[] {
            "Next turn", "Undo", "History", "New game", state.optBoolean("ended") ? "Resume game" : "End game", "Help" }, (d, w) -> { if (w == 0) command("next", 0, 0, 0, "", 0, "Next turn");
            else if (w == 1) undo(); else if (w == 2) history(); else if (w == 3) confirm("Replace this game only when Start game is pressed?", this::setup);
            else if (w == 4) { if (state.optBoolean("ended")) command("resume", 0, 0, 0, "", 0, "Game resumed"); else confirm("End this game? Saved state remains recoverable.", () -> command("end", 0, 0, 0, "", 0, "Game ended")); }
            else help(); }).show());
        // Two players use one column, so the seats stack vertically. Otherwise the width rule from
        // the detailed layout applies.
        int players = state.getJSONArray("players").length(), columns = players == 2 ? 1 : getResources().getConfiguration().screenWidthDp >= 650 ? Math.min(4, players) : 2;
        int rows = (players + columns - 1) / columns; boolean ended = state.optBoolean("ended");
        LinearLayout battle = new LinearLayout(this); battle.setOrientation(LinearLayout.VERTICAL);
        root.addView(battle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Each row has weight 1, so rows split the height evenly.
        for (int row = 0; row < players; row += columns) { LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL);
            battle.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int i = row; i < Math.min(row + columns, players); i++) { int index = i; JSONObject p = WarRoomState.player(state, i);
            // The FrameLayout stacks the artwork, a tint layer and the card, each filling the
            // tile.
            FrameLayout tile = new FrameLayout(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); line.addView(tile, lp);
            // Clipping to the outline rounds the artwork to the card's 12dp corners.
            GradientDrawable seatCard = new GradientDrawable(); seatCard.setColor(0xff10151b); seatCard.setCornerRadius(dp(12)); tile.setBackground(seatCard); tile.setClipToOutline(true);
                ImageView artwork = new ImageView(this); artwork.setImageResource(R.drawable.realm_art); artwork.setScaleType(ImageView.ScaleType.CENTER_CROP); artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); tile.addView(artwork, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The active seat, or both seats of the active team, gets a warmer, lighter tint.
            View shade = new View(this); shade.setBackgroundColor(i == state.optInt("active") || WarRoomState.team(state) && i / 2 == state.optInt("active") / 2 ? 0xdd26221b : 0xdf0b1119); tile.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(4), dp(2), dp(4), dp(2));
            // Seats in the first row are turned to face across the table when enabled
            int rotation = p.getInt("rotation"); if (rotation == 0 && prefs.getBoolean("table_facing", false) && i < columns) rotation = 180; card.setRotation(rotation); tile.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // "Turn" marks only the exact active seat, even in team games. Tapping the name opens
            // the player dialog.
            TextView seat = label(card, pname(i) + (p.optBoolean("eliminated") ? " · LOST" : "") + (WarRoomState.team(state) ? " · Team " + (i / 2 + 1) : "") + (i == state.optInt("active") ? " · Turn" : ""), 14);
                seat.setMaxLines(1); seat.setEllipsize(android.text.TextUtils.TruncateAt.END); seat.setGravity(Gravity.CENTER);
                seat.setOnClickListener(v -> manage(index)); seat.setPadding(dp(3), dp(2), dp(3), dp(2));
                int life = WarRoomState.resource(state, i, "life").getInt("life");
                LinearLayout lifeRow = new LinearLayout(this); lifeRow.setOrientation(LinearLayout.HORIZONTAL); card.addView(lifeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                Button minus = button(lifeRow, "−", () -> command("counter", index, 0, 0, "life", -1, pname(index) + " life −1"));
                // Font size shrinks with the player count: 80 for two players, 54 for up to four,
                // 36 above that.
                TextView lifeText = label(lifeRow, String.valueOf(life), players <= 2 ? 80 : players <= 4 ? 54 : 36);
                lifeText.setGravity(Gravity.CENTER); lifeText.setPadding(0, 0, 0, 0); lifeText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                lifeText.setContentDescription(pname(i) + " life " + life);
                Button plus = button(lifeRow, "+", () -> command("counter", index, 0, 0, "life", 1, pname(index) + " life +1"));
                for (Button b : new Button[] { minus, plus }) { b.setTextSize(24); b.setMinHeight(dp(48));
                    // Both buttons are fixed at 48dp wide so the number takes the remaining width,
                    // and they are disabled once the game has ended.
                    b.setLayoutParams(new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT)); b.setEnabled(!ended); }
                minus.setContentDescription("Decrease " + pname(i) + " life"); plus.setContentDescription("Increase " + pname(i) + " life");
                // A long press changes life by 5 instead of 1 and returns true, so the normal
                // click does not fire too.
                minus.setOnLongClickListener(v -> { command("counter", index, 0, 0, "life", -5, pname(index) + " life −5"); return true; });
                plus.setOnLongClickListener(v -> { command("counter", index, 0, 0, "life", 5, pname(index) + " life +5"); return true; });
                if (animatePlayer == i || animatePlayer >= 0 && WarRoomState.team(state) && animatePlayer / 2 == i / 2) {
                    lifeText.setTextColor(animateDelta > 0 ? 0xffa0eabe : 0xffffb498);
                    // Only the reduceMotion preference gates the scale animation on this screen.
                    if (!reduceMotion) { lifeText.setScaleX(.92f); lifeText.setScaleY(.92f); lifeText.animate().scaleX(1f).scaleY(1f).setDuration(180).start(); } }
                Button more = button(card, "Counters · Damage · Tax", () -> manage(index)); more.setTextSize(11); more.setMinHeight(dp(44)); more.setContentDescription(pname(i) + " counters, commander damage and tax"); }}
        // status is rebuilt as the bottom line of root, so the text save writes after render
        // appears here.
        animatePlayer = -1; status = label(root, "Saved on this device · " + pname(state.getInt("active")), 11); status.setMaxLines(1);
        status.setEllipsize(android.text.TextUtils.TruncateAt.END); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        } catch (Exception error) { error(error); } }

    /**
     * Inserts the effects strip at the top of root. Active reminders are counted, and those
     * without ack are reported as needing a check.
     */
    private void pinEffects() throws JSONException { LinearLayout pinned = new LinearLayout(this);
        pinned.setOrientation(LinearLayout.VERTICAL); pinned.setPadding(dp(8), dp(4), dp(8), dp(4));
        pinned.setBackgroundColor(0xff171c23); root.addView(pinned, 0); JSONArray reminders = state.getJSONArray("reminders");
        StringBuilder summary = new StringBuilder(); int count = 0, unchecked = 0;
        for (int i = 0; i < reminders.length(); i++) { JSONObject r = reminders.getJSONObject(i); if (!r.getBoolean("active")) continue; count++; if (!r.getBoolean("ack")) unchecked++; if (summary.length() > 0) summary.append(" · ");
            summary.append(r.getString("name")).append(" (").append(pname(r.getInt("source"))).append(" → ").append(pname(r.getInt("target"))).append(")"); }
        // Up to two lines; the list of names is cut with an ellipsis when long.
        TextView strip = label(pinned, count == 0 ? "The War Room · No active effects" : count + " active effects · " + unchecked + " need checking\n" + summary, 14);
        strip.setMaxLines(2); strip.setEllipsize(android.text.TextUtils.TruncateAt.END); strip.setTextColor(unchecked > 0 ? 0xffffd08c : 0xffefcc85); strip.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); strip.setOnClickListener(v -> effectDialog());
        LinearLayout controls = new LinearLayout(this); controls.setOrientation(LinearLayout.HORIZONTAL); pinned.addView(controls);
        button(controls, "Effects (" + count + ")", this::effectDialog); button(controls, "Table tools", this::tableTools); button(controls, "+ Reminder", this::addReminder).setEnabled(!state.optBoolean("ended"));
        // Shows the last random result, plus day/night unless it is "Neither"; the line is omitted
        // when both are empty.
        String result = state.optString("lastRandom", "") + (state.optString("dayNight", "Neither").equals("Neither") ? "" : " · " + state.optString("dayNight"));
        if (!result.isEmpty()) { TextView line = label(pinned, result, 12); line.setMaxLines(1);
            line.setEllipsize(android.text.TextUtils.TruncateAt.END); }
        // The keep-awake window flag is set or cleared on every render, so toggling the preference
        // takes effect at the next redraw.
        boolean awake = prefs.getBoolean("keep_awake", false); android.view.Window window = getWindow();
        if (awake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    /**
     * Lists only active reminders but keeps each one's index in the full array, since command
     * addresses reminders by that index.
     */
    private void effectDialog() { try { final AlertDialog[] ref = { null }; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        JSONArray reminders = state.getJSONArray("reminders"); boolean any = false;
        for (int i = 0; i < reminders.length(); i++) { JSONObject r = reminders.getJSONObject(i); if (!r.getBoolean("active")) continue; any = true;
            label(box, r.getString("name") + " · " + r.getString("kind") + "\n" + pname(r.getInt("source")) + " → " + pname(r.getInt("target")) + "\n" + r.getString("note") + "\n"
                + (r.getBoolean("ack") ? "Noted; this effect remains active" : "Check this effect in its applicable context"), 16);
            // The reminder index is passed in the commander slot of command.
            int index = i; button(box, r.getBoolean("ack") ? "Recheck" : "Acknowledge reminder", () -> { ref[0].dismiss(); command("ack", 0, 0, index, "", 0, "Reminder acknowledgement changed"); effectDialog(); });
            button(box, "Edit source / target", () -> { ref[0].dismiss(); addReminder(index); });
            // Dismiss asks for confirmation first; the list closes only after Confirm.
            button(box, "Dismiss effect", () -> confirm("Dismiss this effect reminder?", () -> { ref[0].dismiss(); command("dismiss", 0, 0, index, "", 0, "Reminder dismissed"); effectDialog(); })); }
        if (!any) label(box, "No active effects. Add Rhystic Study, Ghostly Prison, a curse, Leyline or named ongoing effect.", 16);
        ScrollView scroll = new ScrollView(this); scroll.addView(box); ref[0] = new AlertDialog.Builder(this).setTitle("Active effects · manual reminders").setView(scroll).setPositiveButton("Close", null).create(); ref[0].show();
        } catch (Exception error) { error(error); } }

    /**
     * Known keys get fixed labels; any other key is capitalized, so "energy" becomes "Energy".
     */
    private String counterLabel(String key) {
        switch (key) {
            case "rad": return "Radiation";
            case "storm": return "Storm count";
            case "manaW": return "White mana";
            case "manaU": return "Blue mana";
            case "manaB": return "Black mana";
            case "manaR": return "Red mana";
            case "manaG": return "Green mana";
            case "manaC": return "Colorless mana";
            case "roundWins": return "Round wins";
            default: return Character.toUpperCase(key.charAt(0)) + key.substring(1);
        }
    }

    /**
     * Stores a random outcome in the state with a new revision and saves it with an undo entry. It
     * refuses while the game is ended.
     */
    private void randomResult(String text) { if (state.optBoolean("ended")) { error(new IllegalStateException("Resume game first")); return; }
        try { JSONObject next = WarRoomState.copy(state); next.put("lastRandom", text).put("revision", state.getInt("revision") + 1); save(next, text, false); Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
        catch (Exception error) { error(error); } }
    private void roll(int sides) { if (state.optBoolean("ended")) { error(new IllegalStateException("Resume game first")); return; }
        if (sides < 2 || sides > 100) { error(new IllegalArgumentException("Choose 2–100 die sides")); return; }
        // nextInt(sides) gives 0 to sides−1, so adding 1 gives a face from 1 to sides; a d20
        // yields 1–20.
        randomResult("d" + sides + " → " + (new SecureRandom().nextInt(sides) + 1)); }
    /**
     * The whole dialog refuses to open while the game is ended. The layout toggles persist with
     * apply and re-render at once.
     */
    private void tableTools() { if (state.optBoolean("ended")) { error(new IllegalStateException("Resume game first")); return; }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        button(box, prefs.getBoolean("compact_battle", true) ? "Use detailed scrolling layout" : "Use full battle screen", () -> { prefs.edit().putBoolean("compact_battle", !prefs.getBoolean("compact_battle", true)).apply(); render(); });
        button(box, prefs.getBoolean("table_facing", false) ? "Face all seats upright" : "Face opposite seats across the table", () -> { prefs.edit().putBoolean("table_facing", !prefs.getBoolean("table_facing", false)).apply(); render(); });
        button(box, "Roll d6", () -> roll(6)); button(box, "Roll d20", () -> roll(20));
        // A non-numeric value makes parseInt throw, and the message is shown through error.
        button(box, "Custom die (2–100 sides)", () -> prompt("Die sides", "6", value -> { try { roll(Integer.parseInt(value)); } catch (Exception error) { error(error); } }));
        button(box, "Flip coin", () -> randomResult("Coin → " + (new SecureRandom().nextBoolean() ? "Heads" : "Tails")));
        // An eliminated seat cannot be picked; otherwise a copy with the new active seat and a
        // bumped revision is saved.
        button(box, "Choose starting player", () -> choose("Starting player", player -> { try { if (WarRoomState.player(state, player).optBoolean("eliminated")) {
            error(new IllegalArgumentException("Restore that player first")); return; } JSONObject next = WarRoomState.copy(state); next.put("active", player).put("revision", state.getInt("revision") + 1);
            save(next, "Starting player selected: " + pname(player), false); } catch (Exception error) { error(error); } }));
        // Picks only from seats that are not eliminated, and fails when none are left.
        button(box, "Random active player", () -> { try { ArrayList<Integer> active = new ArrayList<>(); for (int i = 0; i < state.getJSONArray("players").length(); i++) if (!WarRoomState.player(state, i).getBoolean("eliminated")) active.add(i);
            if (active.isEmpty()) throw new IllegalStateException("No active players"); int picked = active.get(new SecureRandom().nextInt(active.size()));
            randomResult("Random player → " + pname(picked)); } catch (Exception error) { error(error); } });
        button(box, "Day / night: " + state.optString("dayNight", "Neither"), () -> new AlertDialog.Builder(this).setTitle("Manual day / night")
            .setItems(new String[] { "Neither", "Day", "Night" }, (dialog, choice) -> { try { JSONObject next = WarRoomState.copy(state); next.put("dayNight", new String[] { "Neither", "Day", "Night" }[choice]).put("revision", state.getInt("revision") + 1);
            save(next, "Day / night changed manually", false); } catch (Exception error) { error(error); } }).show());
        button(box, prefs.getBoolean("keep_awake", false) ? "Allow screen to sleep" : "Keep screen awake at the table", () -> { prefs.edit().putBoolean("keep_awake", !prefs.getBoolean("keep_awake", false)).apply(); render(); });
        label(box, "Results are saved in history. These tools never pay costs, draw cards or adjudicate effects. Day/night is manual.", 14);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        new AlertDialog.Builder(this).setTitle("The War Room · Table tools").setView(scroll).setPositiveButton("Close", null).show(); }

    /**
     * Shows static help text; the limits it gives for undo and history match the trimming in save.
     */
    private void help() { new AlertDialog.Builder(this).setTitle("The War Room · Help").setMessage("Use large − / + controls for life. Secondary controls track poison, energy, experience, monarch, initiative and separate commanders. 2HG life and poison belong to teams; other counters belong to players.\n\nRegister distinct commander identities. Damage tracks combat damage only, including damage to a commander’s owner. Each adjustment reduces life automatically, or adds poison when Infect is enabled for that source/target. Do not enter damage twice. Use the original damage mode for corrections, or Undo. Historical totals are not retroactively subtracted. Record command-zone casts after they happen; next tax is two generic mana per prior cast by that player. Other-zone casts do not count.\n\nHexes include curses, Leylines and named ongoing effects. Add one instance per source/affected player. Rhystic Study and Ghostly Prison presets use separate contexts. Acknowledgement never pays, draws or resolves anything.\n\n21 combat damage from one commander or 10 poison counters causes an automatic loss (15 team poison in 2HG). Enable the cannot-lose effect override only while a card prevents losing. Life-based elimination remains manual. Undo keeps 50 changes; history keeps 200. Sessions save privately on this device, without sign-in or uploads, and survive interruption. New games clear old names/history.\n\nDefaults checked against September 25, 2026 Comprehensive Rules, sections 704, 810 and 903. Custom is a house-rule profile. This tool does not validate commander deck legality.").setPositiveButton("Close", null).show(); }
}
