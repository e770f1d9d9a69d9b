package com.yahoo.presto.theme;

import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

/**
 * Holds the loaded themes and gives access to them by theme id.
 */
@Singleton
public class ThemeManager {

    /**
     * Mapping between theme id and theme object
     *
     * This map may change dynamically at Presto runtime
     */
    private final Map<String, Theme> themes = new HashMap<>();

    /**
     * Mapping between theme ID and the resource drawable name.
     */
    private final Map<String, String> gradientFilesMap = createGradientFilesMap();

    /**
     * Returns a map of color theme keys to resource drawable names.
     * These resources must exist in the res/drawable folder
     */
    private Map<String, String> createGradientFilesMap() {
        Map<String, String> result = new HashMap<>();
        result.put("deep_blue", "gradient_deep_blue");
        result.put("pink", "gradient_pink");
        result.put("dark_blue", "gradient_dark_blue");
        result.put("aqua", "gradient_aqua");
        // Maps to the same drawable as "dark_blue".
        result.put("default", "gradient_dark_blue");
        result.put("purple", "gradient_purple");
        return result;
    }
    /**
     * Load themes contained in the JSON from the given reader into this manager.
     *
     * This call is synchronous.
     */
    public void load(JsonReader jsonReader) throws IOException, IllegalArgumentException  {
        // Parsing finishes before the lock is taken, so a parse failure leaves the existing themes
        // untouched.
        Map<String, Theme> loadedThemes = ThemeParser.newParser(jsonReader)
                .setGradientFilesMap(gradientFilesMap)
                .parse();

        synchronized (themes) {
            // Themes are merged into the map, so a duplicate id replaces the old entry and ids
            // missing from the new JSON remain.
            themes.putAll(loadedThemes);
        }
    }

    /**
     * Returns a theme object or null if a theme with such theme id was not found
     */
    public Theme get(String themeId) {
        // Reads share the lock with load, because a HashMap may not be read while another thread
        // is writing to it.
        synchronized (themes) {
            return themes.get(themeId);
        }
    }
}
