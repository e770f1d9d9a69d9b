package com.yahoo.presto.bot;

import android.util.JsonReader;
import android.util.JsonToken;

import com.yahoo.presto.R;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

/**
 * Handles the JSON to DB objects from the service
 */

@Singleton
public class BotListParser {

    /**
     * Reads the bot list from a stream with JsonReader instead of loading it all into a string first,
     * so other data isn't loaded into memory.
     * @param reader -- positioned before the array of bots
     * @return -- [] if nothing found
     */
    public List<PrestoBotInfo> parse2(JsonReader reader, boolean isLiveBotList) {
        // Tag and message say parse, while the method is named parse2.
        Log.w("PrestoBLP", "[BotListParser::parse(JsonReader)] called");

        List<PrestoBotInfo> result = new ArrayList<PrestoBotInfo>();
        try {
            PrestoBotInfo aReadGroupBotInfo = null;
            // Anything other than an array yields an empty list, and the value is left unread.
            JsonToken token = reader.peek();
            if (JsonToken.BEGIN_ARRAY == token) {
                reader.beginArray(); // -- start things off ---
                // -- below we can handle the objects presented in the array --
                while (reader.hasNext()) {
                    aReadGroupBotInfo = parseSingleGroup2(reader);
                    // A null here means the element was not an object. That value has already
                    // been skipped, so the loop moves on to the next element.
                    if (aReadGroupBotInfo != null) { // This should always be true unless there's a parsing error
                        result.add(aReadGroupBotInfo);
                    }
                }
                reader.endArray();
            }
        } catch (IOException e) {
            Log.w("PrestoBLP", "IO error", e);
        } catch (RuntimeException e) {
            Log.w("PrestoBLP", "Runtime error", e);
        } catch (Throwable e) {
            Log.w("PrestoBLP", "Throwable error", e);
        }
        Log.w("PrestoBLP", "[BotListParser::parse(JsonReader)] result -> " + result);
        // --- Otherwise return the result as defined up above ---
        return result;
    }

    /**
     *
     * @param reader  -- positioned before the object so it's ready to process properties
     * @return null if the next value isn't an object
     */
    protected PrestoBotInfo parseSingleGroup2(final JsonReader reader) {
        // Stays null when the next value isn't an object; it can be partly filled if an I/O error
        // hits mid-object.
        PrestoBotInfo result = null;
        try {
            JsonToken token = reader.peek();
            if (JsonToken.BEGIN_OBJECT == token) {
                reader.beginObject();
                result = new PrestoBotInfo();
                while (reader.hasNext()) {
                    String keyName = reader.nextName();
                    if ("display_name".equals(keyName)) {
                        result.setDisplayName(reader.nextString());
                    } else if ("animated_icon_url".equals(keyName)) {
                        result.setAnimatedIconUrl(reader.nextString());
                    } else if ("description".equals(keyName)) {
                        result.setBotDescription(reader.nextString());
                    } else if ("chat_alias".equals(keyName)) {
                        String chatAlias = reader.nextString();
                        // chat_alias becomes the bot id, which is the lookup and database key.
                        result.setBotId(chatAlias);
                    } else if("home_menu".equals(keyName)) {
                        List<String> homeMenu = parseHomeMenu(reader);

                        result.homeMenu = homeMenu;
                    } else if ("icon_url".equals(keyName)) {
                        result.setIconUrl(reader.nextString());
                    } else if ("theme_id".equals(keyName)) {
                        result.setThemeId(reader.nextString());
                    } else if ("preview_screens".equals(keyName)) {
                        List<String> galleryList = parseGalleryScreens(reader);
                        result.setGalleryScreens(galleryList);
                    } else if ("background_image".equals(keyName)) {
                        result.setBgImageUrl(reader.nextString());
                    } else if ("header_image_url".equals(keyName)) {
                        result.setBgHeaderImageUrl(reader.nextString());
                    } else if("live".equals(keyName)) {
                        result.setLive(reader.nextBoolean());
                    } else {
                        // Unknown keys must be skipped so the reader stays aligned with the next
                        // name.
                        reader.skipValue();
                    }
                }
                // Every parsed bot gets the default head icon, whatever icon_url says.
                result.setIconResourceId(R.drawable.ic_bot_head);
                reader.endObject();
            } else {
                reader.skipValue();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.w("PrestoBLP", "Runtime error", e);
            throw e;
        } catch (Throwable e) {
            Log.w("PrestoBLP", "Throwable error", e);
        }
        return result;
    }

    public List<String> parseGalleryScreens(final JsonReader pGalleryReader) {
        List<String> galleryScreens = new ArrayList<String>();
        try {
            // Expects an array; any other value throws and gives an empty, immutable list.
            pGalleryReader.beginArray();
            while (pGalleryReader.hasNext()) {
                JsonToken item = pGalleryReader.peek();
                if (item == JsonToken.STRING || item == JsonToken.NUMBER) {
                    galleryScreens.add(pGalleryReader.nextString());
                } else {
                    pGalleryReader.skipValue();
                }
            }
            pGalleryReader.endArray();
        } catch (Exception e) {
            Log.e("PrestoBLP", e.getMessage());
            // The reader may be left partway through the array, so the caller's next read can
            // fail.
            galleryScreens = Collections.emptyList();
        }
        return galleryScreens;
    }

    public List<String> parseHomeMenu(final JsonReader botIdReader) {
        List<String> homeMenuList = new ArrayList<String>();
        try {
            botIdReader.beginArray();
            while (botIdReader.hasNext()) {
                // Only objects are read; other items are skipped, and only their "text" values are
                // kept.
                if (botIdReader.peek() == JsonToken.BEGIN_OBJECT) {
                    botIdReader.beginObject();

                    while (botIdReader.hasNext()) {
                        String keyName = botIdReader.nextName();

                        if("text".equals(keyName)) {
                            homeMenuList.add(botIdReader.nextString());
                        } else {
                            botIdReader.skipValue();
                        }
                    }

                    botIdReader.endObject();
                } else {
                    botIdReader.skipValue();
                }
            }
            botIdReader.endArray();
        } catch (Exception e) {
            Log.e("PrestoBLP", e.getMessage());
            // Immutable empty list; callers must not add to it.
            homeMenuList = Collections.emptyList();
        }
        return homeMenuList;
    }
}
