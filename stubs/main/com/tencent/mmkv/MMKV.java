// Stand-in for MMKV, whose package ships only Android-native libraries that don't load here:
// the calls the code makes, storing for real through Android's SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static Context context;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void initialize(Context context) {
        MMKV.context = context.getApplicationContext();
    }

    /**
     * mode and cryptKey are ignored in this stub, so values go unencrypted to one private
     * preferences file, unlike MMKV, which honours both.
     */
    public static MMKV defaultMMKV(int mode, String cryptKey) {
        if (context == null) {
            throw new IllegalStateException("MMKV.initialize has not been called");
        }
        return new MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
    }

    public String decodeString(String key) {
        return prefs.getString(key, null);
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean encode(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }
}
