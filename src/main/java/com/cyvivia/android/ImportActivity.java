/*
 * Builds a local draft of a decklist or event pool, asks the server to resolve it into exact
 * printings, shows those printings for review and only writes them to the account after the user
 * confirms. Draft fields, the server target id, its kind and a reusable naming token live in the
 * per-user SharedPreferences store, so drafts survive restarts. Any edit clears previewResult, and
 * apply refuses to run without a current preview, so the order is always edit, preview, confirm.
 * Network calls run on the inherited worker, and results reach views through runOnUiThread after
 * an alive() check.
 */
package com.cyvivia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decklist/pool import. Never replaces an existing deck/pool. */
public final class ImportActivity extends NativeActivity {
    /**
     * target is the server deck or pool id this draft writes to, 0 until one exists; eventCards is
     * filled by a pool preview and is what apply later sends.
     */
    private SharedPreferences prefs; private long target; private Spinner fmt, kind; private JSONArray eventCards;
    private EditText name, set, text; private Button preview; private JSONObject previewResult; private int previewKind; private String previewText;

    @Override public void onCreate(Bundle state) {
        // Returning when uid is 0 leaves every view field null, which is why onPause checks name
        // before saving.
        super.onCreate(state); if (uid == 0) return;
        // Restoring target means a later preview or confirm reuses the same server deck or pool
        // instead of making another.
        prefs = NativeSync.store(this, uid); target = prefs.getLong("import_target", 0);
        label("Import a deck or event pool");
        label("Paste a decklist or open a UTF-8 text file. Drafts stay on this device while offline. Preview requires a connection; confirm every printing before saving. This creates a new deck/pool and never replaces another existing deck.");
        // Position 0 means a deck; any other position takes the pool path in preview and apply.
        kind = new Spinner(this); kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Deck", "Event pool — draft / sealed / league"})); box.addView(kind); kind.setSelection(prefs.getInt("import_kind", 0));
        name = field("Deck / event name", prefs.getString("import_name", ""));
        set = field("Event set code (leave blank for mixed / cube / chaos)", prefs.getString("import_set", ""));
        fmt = new Spinner(this); fmt.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"commander","standard","modern","pioneer","pauper","legacy","vintage","sealed","freeform"})); box.addView(fmt); fmt.setSelection(prefs.getInt("import_format", 0));
        text = field("One card per line: 2 Card Name (SET) 123", prefs.getString("import_text", ""));
        // The 250000-character limit matches the byte cap used when reading a chosen file.
        text.setMinLines(6); text.setMaxLines(12); text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250000)}); text.setGravity(Gravity.TOP);
        // Request code 41 is the only one onActivityResult accepts.
        button("Open text file", () -> PermissionAcknowledgement.show(this, "Read selected decklist file", "Choose a text file using Android file selection. MTG Command reads only the file you select into a private local draft. Preview import sends the decklist to cyvivia.com; saving still requires your review.", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/*").addCategory(Intent.CATEGORY_OPENABLE), 41)));
        button("Save draft on device", this::save);
        preview = button("Preview import", this::preview);
        // Clearing both target and import_token makes the next preview or confirm create a fresh
        // server item under a new name; the earlier one is left on the server.
        button("Start another import", () -> new AlertDialog.Builder(this).setMessage("Start a new local draft? The existing saved server deck/pool is kept.").setPositiveButton("New draft", (d,w)->{target=0;prefs.edit().remove("import_target").remove("import_token").commit();text.setText("");name.setText("");previewResult=null;status.setText("New draft.");}).setNegativeButton("Cancel", null).show());
        // Every text change saves the draft and drops the preview, so a confirm dialog opened
        // before an edit fails apply's check.
        TextWatcher watcher = new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int c,int d){save();previewResult=null;}public void afterTextChanged(Editable e){}};
        text.addTextChangedListener(watcher); name.addTextChangedListener(watcher); set.addTextChangedListener(watcher);
    }
    private void save(){prefs.edit().putString("import_name",name.getText().toString()).putString("import_text",text.getText().toString()).putString("import_set",set.getText().toString()).putInt("import_kind",kind.getSelectedItemPosition()).putInt("import_format",fmt.getSelectedItemPosition()).commit();status.setText("Draft saved on this device.");}
    /**
     * Saving on pause keeps the draft even when the user leaves without pressing save.
     */
    @Override protected void onPause(){if(uid!=0&&name!=null)save();super.onPause();}
    /**
     * The file is read on the worker and the read aborts with an error once more than 250000 bytes
     * have been buffered; a null stream is treated the same way.
     */
    @Override protected void onActivityResult(int req,int result,Intent data){super.onActivityResult(req,result,data);if(req!=41||result!=RESULT_OK||data==null)return;worker.execute(()->{try(InputStream in=getContentResolver().openInputStream(data.getData())){if(in==null)throw new IOException();ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>250000)throw new IOException();}String value=out.toString("UTF-8");runOnUiThread(()->{if(alive())text.setText(value);});}catch(Exception e){error(e);}});}

    private void preview(){
        save(); String input=text.getText().toString(), deckName=name.getText().toString().trim(), eventSet=set.getText().toString().trim().toUpperCase(Locale.ROOT), format=fmt.getSelectedItem().toString(); int which=kind.getSelectedItemPosition();
        // Names must be 1–80 characters after trimming and the set code at most 10.
        if(input.trim().isEmpty()||deckName.isEmpty()||deckName.length()>80||eventSet.length()>10){status.setText("Enter a name and card list; keep the name under 81 characters.");return;}
        // A target made for one kind cannot be reused for the other, because target_kind is stored
        // alongside it.
        if(target!=0&&prefs.getInt("target_kind",-1)!=which){status.setText("Start another import before changing deck/pool type.");return;} preview.setEnabled(false);status.setText("Preparing preview… saved draft retained.");
        // Pool previews are resolved line by line on the device: each line must look like "2 Card
        // Name (SET) 123" or "2 Card Name", the lookup result must match the name
        // case-insensitively and, when given, the set and collector number, and copies are summed
        // per printing id with at most 30 per line and 30 in total, so "20 X" then "15 X" fails.
        worker.execute(()->{try{JSONObject result;
            // The deck name gets the first 8 characters of a stored UUID, e.g. "Elves" becomes
            // "Elves · 3f2a9c1e"; searching existing decks for that exact name before posting
            // means a retry after a lost response reuses the deck rather than creating a second
            // one.
            if(which==0){if(target==0){String token=prefs.getString("import_token",null); if(token==null){token=UUID.randomUUID().toString();prefs.edit().putString("import_token",token).commit();}String made=deckName+" · "+token.substring(0,8); JSONArray list=ApiClient.request("/api/decks",null).getJSONArray("items"); for(int i=0;i<list.length();i++)if(list.getJSONObject(i).optString("name").equals(made))target=list.getJSONObject(i).getLong("id"); if(target==0)target=ApiClient.request("/api/decks",new JSONObject().put("name",made).put("format_key",format).put("ownership_mode","prefer_owned")).getLong("id"); prefs.edit().putLong("import_target",target).putInt("target_kind",which).commit();}
                // A preview the server does not mark ok becomes an error carrying its unresolved
                // lines, so no confirm dialog appears.
                result=ApiClient.request("/api/decks/"+target+"/import-preview",new JSONObject().put("text",input)); if(!result.optBoolean("ok"))throw new ApiClient.ApiError(400,"Some lines are unresolved or illegal. Correct them before saving. "+result.optJSONArray("errors"),result);
            }else{ eventCards=new JSONArray(); JSONArray proofs=new JSONArray(); Map<String,JSONObject> totals=new LinkedHashMap<>(); for(String raw:input.split("\\r?\\n")){String lineText=raw.trim(); if(lineText.isEmpty())continue; Matcher match=Pattern.compile("^(\\d+)\\s+(.+?)(?:\\s+\\(([^)]+)\\)\\s+(\\S+))?$").matcher(lineText); if(!match.matches())throw new Exception("Unsupported line"); int copies=Integer.parseInt(match.group(1)); if(copies<1||copies>30)throw new Exception("Use 1–30 copies per event entry"); JSONArray printings=ApiClient.request("/api/cards/smart-lookup?online=false&q="+URLEncoder.encode(match.group(2),"UTF-8"),null).optJSONArray("printings"); JSONObject selected=null; if(printings!=null)for(int i=0;i<printings.length();i++){JSONObject p=printings.getJSONObject(i); if(!p.optString("name").equalsIgnoreCase(match.group(2)))continue; if(match.group(3)!=null&&(!p.optString("set_code").equalsIgnoreCase(match.group(3))||!p.optString("collector_number").equalsIgnoreCase(match.group(4))))continue; selected=p; break;} if(selected==null)throw new ApiClient.ApiError(400,"No exact match for "+lineText+". Add (SET) collector number.",new JSONObject()); String id=selected.getString("scryfall_id"); JSONObject old=totals.get(id); int next=(old==null?0:old.getInt("quantity"))+copies; if(next>30)throw new Exception("Event copy limit exceeded"); totals.put(id,new JSONObject().put("scryfall_id",id).put("quantity",next)); proofs.put(selected.optString("name")+" ("+selected.optString("set_code")+") "+selected.optString("collector_number")+" ×"+copies);} for(JSONObject card:totals.values())eventCards.put(card); result=new JSONObject().put("resolved",proofs);} JSONObject display=result; runOnUiThread(()->{if(!alive())return;previewResult=display;previewText=input;previewKind=which;status.setText("Preview ready. No cards imported yet.");new AlertDialog.Builder(this).setTitle("Review exact printings").setMessage(previewLines(display)).setPositiveButton("Confirm import",(d,w)->apply(input,deckName,eventSet,which)).setNegativeButton("Edit",null).show();});
        }catch(Exception e){error(e);}finally{runOnUiThread(()->{if(alive())preview.setEnabled(true);});}});
    }
    /**
     * Server rows are objects with quantity defaulting to 1 and section to "main"; pool rows are
     * the plain strings built in preview and are printed as they are.
     */
    private String previewLines(JSONObject result){JSONArray rows=result.optJSONArray("resolved"); if(rows==null)return "No cards resolved."; StringBuilder out=new StringBuilder(); for(int i=0;i<rows.length();i++){Object o=rows.opt(i); if(o instanceof JSONObject){JSONObject r=(JSONObject)o;out.append(r.optInt("quantity",1)).append(" × ").append(r.optString("canonical_name",r.optString("name"))).append(" (").append(r.optString("resolved_set_code")).append(") #").append(r.optString("resolved_collector_number")).append(" · ").append(r.optString("section","main"));}else out.append(o); out.append('\n');} return out.toString();}
    /**
     * Before sending, the current text and kind must still equal what was previewed. Decks were
     * already created at preview and now receive the import call; pools are only created here,
     * with the same token naming and lookup by exact name, and then receive a PUT with the whole
     * card list built during preview.
     */
    private void apply(String input,String deckName,String eventSet,int which){ if(previewResult==null||!input.equals(text.getText().toString())||which!=kind.getSelectedItemPosition()){status.setText("Draft changed. Preview again.");return;} preview.setEnabled(false); worker.execute(()->{try{if(which==0)ApiClient.request("/api/decks/"+target+"/import",new JSONObject().put("text",input)); else{ if(target==0){String token=prefs.getString("import_token",null);if(token==null){token=UUID.randomUUID().toString();prefs.edit().putString("import_token",token).commit();}String made=deckName+" · "+token.substring(0,8);JSONArray rows=ApiClient.request("/api/pools",null).getJSONArray("items");for(int i=0;i<rows.length();i++)if(rows.getJSONObject(i).optString("name").equals(made))target=rows.getJSONObject(i).getLong("id");if(target==0)target=ApiClient.request("/api/pools",new JSONObject().put("name",made).put("set_code",eventSet)).getLong("id");prefs.edit().putLong("import_target",target).putInt("target_kind",which).commit();} ApiClient.put("/api/pools/"+target,new JSONObject().put("cards",eventCards));} runOnUiThread(()->{if(alive())status.setText("Saved to your account. Target #"+target+". Open the website for deck analysis and event rules.");});}catch(Exception e){error(e);}finally{runOnUiThread(()->{if(alive())preview.setEnabled(true);});}});}
}
