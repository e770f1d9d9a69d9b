/*
 * Collects key/value debug maps under string tags in one static map and renders each tag as an
 * HTML-formatted Spanned for display. The map is created only in the private constructor, so
 * getInstance must run once before the static logDebugInfo, getDebugInfoSpannedList or clear can
 * use it. Logging again under the same tag replaces that tag's whole map. The output order follows
 * HashMap iteration, not insertion order.
 */
package com.yahoo.presto.networking;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a singleton class which keeps track of all debug info
 */
public class DebugInfoManager {

    private static DebugInfoManager debugInfoManager;

    private static HashMap<String,HashMap<String,String>> debugInfoMap;

    private DebugInfoManager() {

        debugInfoMap = new HashMap<>();
    }

    public static DebugInfoManager getInstance() {

        if (debugInfoManager == null) {

            debugInfoManager = new DebugInfoManager();
        }
        return debugInfoManager;
    }

    public static void logDebugInfo(String tag,HashMap<String,String> debugData) {

        // Stores a reference to the caller's map, so later changes to that map show up in the
        // rendered output.
        debugInfoMap.put(tag,debugData);
    }

    public static List<Spanned> getDebugInfoSpannedList() {

        List<Spanned> debugSpanned = new ArrayList<>();
        Iterator iterator = debugInfoMap.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry pair = (Map.Entry) iterator.next();
            StringBuilder strBuilder = new StringBuilder();

            // Each tag becomes a heading followed by bold "key: " lines; for example, tag "net"
            // with {"ms":"40"} gives <h4>net</h4><b>ms: </b>40<br>.
            strBuilder.append("<h4>" + pair.getKey() + "</h4>");
            HashMap<String,String> dataMap = (HashMap<String, String>) pair.getValue();

            Iterator itemIter = dataMap.entrySet().iterator();

            while (itemIter.hasNext()) {
                Map.Entry  itemsPair = (Map.Entry) itemIter.next();

                strBuilder.append("<b>" + itemsPair.getKey() + ": </b>" + itemsPair.getValue() + "<br>");
            }

            // One Spanned per tag; with nothing logged, the list is empty.
            debugSpanned.add(Html.fromHtml(strBuilder.toString()));
        }

        return debugSpanned;
    }

    public static void clear() {

        // Removes every tag but keeps the map, so logging works again without another getInstance
        // call.
        debugInfoMap.clear();
    }



}
