/*
 * Persists lists of strings as JSON array text in a private SharedPreferences file, one key per
 * tag. Each read parses the stored text back into a new list, and each write replaces the whole
 * list.
 */
package com.beldetia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of strings in SharedPreferences, one JSON array per tag.
 */
public class ListDataSave {
    protected SharedPreferences mPreferences;

    public ListDataSave(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public ArrayList<String> getDataList(String tag) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A tag that was never written reads as "[]", so the result is an empty list rather
            // than null.
            JSONArray array = new JSONArray(mPreferences.getString(tag, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // On text that does not parse, the error is printed and whatever elements were read
            // before the failure are returned.
            e.printStackTrace();
        }
        return list;
    }

    public void setDataList(String tag, List<String> list) {
        // apply() commits asynchronously, but the in-memory preferences hold the new value as soon
        // as it returns.
        mPreferences.edit().putString(tag, new JSONArray(list).toString()).apply();
    }

    public void clearData() {
        // Removes every tag in this preferences file, not just one list.
        mPreferences.edit().clear().apply();
    }
}
