/*
 * Turns a JSON object of themes into a map from theme id to Theme. The static factory returns the
 * JsonReader-backed subclass. The caller must supply the gradient map through setGradientFilesMap
 * before calling parse, because each theme's gradient name is looked up in it by theme id. parse
 * walks the top-level object and builds one Theme per member from its bot_background_color and
 * bot_foreground_color strings.
 */
package com.yahoo.presto.theme;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ThemeParser {
    protected Map<String, String> mGradientFiles;

    public ThemeParser setGradientFilesMap(Map<String, String> gradientFiles) {
        this.mGradientFiles = gradientFiles;
        return this;
    }

    public abstract Map<String, Theme> parse() throws IOException, IllegalArgumentException;

    public static ThemeParser newParser(JsonReader jsonReader) {
        return new ThemeParserJsonReader(jsonReader);
    }

    static class ThemeParserJsonReader extends ThemeParser {
        private final JsonReader reader;

        public ThemeParserJsonReader(JsonReader reader) {
            this.reader = reader;
        }

        @Override
        public Map<String, Theme> parse() throws IOException, IllegalArgumentException {
            Map<String, Theme> result = new HashMap<>();

            parseImpl(result);

            return result;
        }

        /**
         * Reads the whole top-level object in one pass. Each key is a theme id and its value must
         * itself be an object; a repeated id overwrites the earlier entry, because HashMap.put
         * replaces the value.
         */
        protected void parseImpl(Map<String, Theme> themesCollector) throws IOException, IllegalStateException {
            JsonToken jsonToken = reader.peek();

            if (jsonToken == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();

                while (reader.hasNext()) {
                    String themeId = reader.nextName();
                    themesCollector.put(themeId, parseSingleTheme(themeId, reader));
                }

                reader.endObject();
            } else {
                // Anything other than an object at the top, such as an array, is rejected before
                // any theme is read.
                throw new IllegalArgumentException("Expected BEGIN_OBJECT for themes list, found " + jsonToken.name());
            }
        }

        /**
         * Example: for "pink": {"bot_background_color": "#FFFFFF", "extra": 1}, the background
         * becomes -1 (0xFFFFFFFF), "extra" is skipped, the foreground stays null and the gradient
         * is whatever the map holds for "pink".
         */
        protected Theme parseSingleTheme(String themeId, JsonReader jsonReader) throws IOException, IllegalArgumentException {
            Integer botBackgroundColor = null;
            Integer botForegroundColor = null;

            JsonToken jsonToken = jsonReader.peek();

            if (jsonToken == JsonToken.BEGIN_OBJECT) {
                jsonReader.beginObject();

                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if ("bot_background_color".equals(name)) {
                        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name and
                        // otherwise throws IllegalArgumentException, which ends the whole parse.
                        botBackgroundColor = Color.parseColor(jsonReader.nextString());
                    } else if ("bot_foreground_color".equals(name)) {
                        botForegroundColor = Color.parseColor(jsonReader.nextString());
                    } else {
                        // Unrecognized keys are skipped whole, nested values included, so extra
                        // fields do not break parsing.
                        jsonReader.skipValue();
                    }
                }

                jsonReader.endObject();
            } else {
                throw new IllegalArgumentException("Expected JSON_OBJECT for a theme, found " + jsonToken);
            }
            // The gradient name is null when the theme id has no entry in the gradient map.
            Theme.MessageScreen messageScreen = new Theme.MessageScreen(
                    botBackgroundColor,
                    botForegroundColor,
                    mGradientFiles.get(themeId));

            Theme theme = new Theme(themeId);

            theme.setMessageScreen(messageScreen);

            return theme;
        }
    }
}
