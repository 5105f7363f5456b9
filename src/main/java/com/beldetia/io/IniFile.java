/*
 * Parses ini text into a map of sections, each a map of keys to values, and answers lookups with a
 * caller's default. load reads every line first and then hands them to fromStringLines, which can
 * also be fed lines directly. Repeated loads merge into the same map until clear is called.
 */
package com.beldetia.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ini file: "[section]" lines open a section, "key=value" lines fill it. Keys may hold spaces;
 * both sides are trimmed, and lines starting with ';' or '#' are comments.
 */
public class IniFile {
    protected HashMap<String, HashMap<String, String>> mSections = new HashMap<>();

    public void load(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        fromStringLines(lines);
    }

    public void clear() {
        mSections.clear();
    }

    public void fromStringLines(List<String> lines) {
        // Lines before the first section header are ignored, since section stays null until a
        // header is seen.
        HashMap<String, String> section = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                // A repeated header reopens the existing map, so its keys merge and later values
                // replace earlier ones.
                section = mSections.get(name);
                if (section == null) {
                    section = new HashMap<>();
                    mSections.put(name, section);
                }
            } else if (section != null && !line.startsWith(";") && !line.startsWith("#")) {
                int index = line.indexOf('=');
                // index > 0 drops lines with no '=' and lines that start with it; "a = b = c"
                // gives key "a" and value "b = c".
                if (index > 0) {
                    section.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
                }
            }
        }
    }

    public String getItem(String section, String key, String defaultValue) {
        HashMap<String, String> items = mSections.get(section);
        if (items == null || !items.containsKey(key)) {
            return defaultValue;
        }
        return items.get(key);
    }
}
