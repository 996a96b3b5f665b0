package com.mivorio.dev540689.app540152;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type chosen in the app's default preferences ("player_type"), STREAM if none. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
