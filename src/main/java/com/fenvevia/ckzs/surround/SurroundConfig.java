/*
 * Holds string settings in a HashMap that callers fill with put, read with get and persist as one
 * JSON object at filePath. load merges the file into memory, and save overwrites the file with the
 * whole map. Both run under lock, while get, put and remove do not take it. Companion.camLabel
 * turns one of the four CAM_FE keys into a fixed display label.
 */
package com.fenvevia.ckzs.surround;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * String settings kept in memory and read from or written to filePath through JSONObject.
 */
public final class SurroundConfig {
    /**
     * Keys under which settings are stored. The CAM_FE ones are also the keys camLabel recognises.
     */
    public static final String RES_F = "BSD_RES_F";
    public static final String RES_B = "BSD_RES_B";
    public static final String RES_LF = "BSD_RES_LF";
    public static final String RES_LB = "BSD_RES_LB";
    public static final String RES_RF = "BSD_RES_RF";
    public static final String RES_RB = "BSD_RES_RB";
    public static final String CAM_FE_LF = "BSD_FE_LF";
    public static final String CAM_FE_LB = "BSD_FE_LB";
    public static final String CAM_FE_RF = "BSD_FE_RF";
    public static final String CAM_FE_RB = "BSD_FE_RB";

    private final String TAG = "SurroundConfig";
    private final String filePath;
    private final HashMap<String, String> map = new HashMap<>();
    private final Object lock = new Object();

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {}
        public /* synthetic */ Companion(DefaultConstructorMarker marker) { this(); }

        /**
         * Returns a fixed label for each of the four CAM_FE keys and passes any other key back
         * unchanged, so an unknown key is shown as itself.
         */
        public final String camLabel(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            switch (key) {
                case CAM_FE_LF: return "\u5de6\u524d\u65b9";
                case CAM_FE_LB: return "\u5de6\u540e\u65b9";
                case CAM_FE_RF: return "\u53f3\u524d\u65b9";
                case CAM_FE_RB: return "\u53f3\u540e\u65b9";
                default: return key;
            }
        }
    }

    public SurroundConfig(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.filePath = filePath;
    }

    public final String get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.get(key);
    }

    /**
     * Falls back to defaultValue only when the key is absent from the map.
     */
    public final String get(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defaultValue, "default");
        String r = this.map.get(key);
        return r == null ? defaultValue : r;
    }

    /**
     * Returns the number of keys in the file, including ones skipped because memory already holds
     * them, or 0 when the file is missing or cannot be read or parsed. Lines are joined without
     * separators, and JSON needs no line breaks between tokens. Example: with memory holding A and
     * the file holding A and B, B is added, A keeps its memory value, and 2 is returned.
     */
    public final int load() {
        synchronized (this.lock) {
            File file = new File(this.filePath);
            if (file.exists()) {
                try {
                    String content;
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        content = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(content, "toString(...)");
                    }
                    JSONObject json = new JSONObject(content);
                    int count = 0;
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // entries already held in memory take precedence over the file
                        if (!this.map.containsKey(key)) {
                            Intrinsics.checkNotNull(key);
                            this.map.put(key, json.getString(key));
                        }
                        count++;
                    }
                    return count;
                } catch (Exception e) {
                    Log.e(this.TAG, "load: " + e.getMessage());
                    return 0;
                }
            }
            return 0;
        }
    }

    public final void put(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.map.put(key, value);
    }

    public final void remove(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.map.remove(key);
    }

    /**
     * Writes the whole map as one JSON object, replacing the previous file content. Returns false
     * and logs when opening or writing fails.
     */
    public final boolean save() {
        synchronized (this.lock) {
            try {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(this.filePath)))) {
                    writer.write(new JSONObject(this.map).toString());
                }
                return true;
            } catch (Exception e) {
                Log.e(this.TAG, "save: " + e.getMessage());
                return false;
            }
        }
    }
}
