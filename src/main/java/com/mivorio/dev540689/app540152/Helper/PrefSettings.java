/*
 * Saves and reads integers in the private "SettingsPref" preferences, under keys built by joining
 * five strings and an int.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefSettings {
    private final SharedPreferences.Editor editor;

    private final SharedPreferences sharedPreferences;

    public PrefSettings(Context context) {
        sharedPreferences = context.getSharedPreferences("SettingsPref", 0);
        editor = sharedPreferences.edit();
    }

    public void setAudioRewardVideo(String pos0, String pos1,String pos2,String pos3,String pos4,int pos5) {
        // The int is both part of the key and the stored value: ("a","b","c","d","e",2) writes 2
        // under "abcde2".
        editor.putInt(pos0+pos1+pos2+pos3+pos4+pos5, pos5);
        editor.apply();
    }

    public int getAudioRewardVideo(String pos0,String pos1,String pos2,String pos3,String pos4,int pos5) {
        // Returns -1 when that exact key was never written, and otherwise the pos5 it was saved
        // with.
        return sharedPreferences.getInt(pos0+pos1+pos2+pos3+pos4+pos5, -1);
    }

}
