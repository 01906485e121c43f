/*
 * Reads the player type from the app's private preferences file, where it is kept under its enum
 * name, and falls back to STREAM when none has been stored.
 */
package com.tordenor.nct127chainmvsong;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String PREF_NAME = "com.tordenor.nct127chainmvsong.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Enum.valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so only names written from PlayerType itself are readable.
        return PlayerType.valueOf(preferences.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
