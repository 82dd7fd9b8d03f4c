// Stand-in for the analytics SDK's media tracking, which can't be had here: keeps what it is told and logs it; sends nothing.
package com.adobe.mobile;

import java.util.Collections;

public final class Media {
    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        settings.playerName = playerName;
        settings.playerID = playerID;
        return settings;
    }

    /** Kept as "open:name" with the settings under "settings"; the callback is ignored. */
    public static void open(MediaSettings settings, Object callback) {
        Analytics.record("open", settings.name, Collections.<String, Object>singletonMap("settings", settings));
    }

    /** Kept as "play:name" with the offset (seconds) under "offset". */
    public static void play(String name, double offset) {
        Analytics.record("play", name, Collections.<String, Object>singletonMap("offset", offset));
    }

    public static void stop(String name, double offset) {
        Analytics.record("stop", name, Collections.<String, Object>singletonMap("offset", offset));
    }

    public static void close(String name) {
        Analytics.record("close", name, null);
    }
}
