package com.yahoo.android.yconfig.internal;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import com.yahoo.android.yconfig.internal.featureconfig.ConfigProcessor;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    /**
     * Parses the JSON object containing experiment data and returns a list
     * of experiments constructed from experiment data.
     *
     * @param jsonObject metadata of new experiments in JSON format
     * @return a list of {@link Experiment}s, or null if the JSON is malformed
     * @throws IOException
     */
    public List<Experiment> parseExperimentsJson(JSONObject jsonObject) throws IOException {
        // Any JSONException, whether a missing "experiments", "assigned" or "variants" key,
        // discards every experiment parsed so far and yields null rather than a partial list.
        List<Experiment> experiments = new ArrayList<>();
        try {
            final JSONObject experimentsJson = jsonObject.getJSONObject("experiments");
            for (Iterator<String> iter = experimentsJson.keys(); iter.hasNext(); ) {
                try {
                    String expName = iter.next();
                    JSONObject expJson = experimentsJson.optJSONObject(expName);
                    // Entries whose value is not a JSON object are skipped silently instead of
                    // failing the whole parse.
                    if (expJson != null) {
                        Map<String, Variant> variantList = new HashMap<>();
                        Experiment exp = new Experiment();
                        exp.name = expName;
                        String assignedVariantId = expJson.getString("assigned");
                        exp.setAssignedVariantName(assignedVariantId);

                        JSONObject variants = expJson.getJSONObject("variants");
                        for (Iterator<String> variantIdIter = variants.keys(); variantIdIter.hasNext(); ) {
                            String variantId = variantIdIter.next();
                            JSONObject variantJson = variants.optJSONObject(variantId);
                            // A variant whose value is not an object yields null here and is
                            // skipped, since parseVariant needs a JSON object.
                            if (variantJson == null) {
                                continue;
                            }
                            Variant variant = parseVariant(variantId, variantJson);
                            variantList.put(variantId, variant);
                        }
                        exp.setVariantList(variantList);
                        experiments.add(exp);
                    }
                } catch (JSONException e) {
                    Log.e("YCONFIG", "Error parsing JSON", e);
                    return null;
                }
            }
        } catch (JSONException e) {
            Log.e("YCONFIG", "Error parsing JSON", e);
            return null;
        }
        return experiments;
    }

    /**
     * Parses the JSON object containing variant {@link Variant} data.
     *
     * @param variantName name of variant to parse
     * @param expJson     metadata of new variant in JSON format
     * @return {@link Variant} variant
     */
    public Variant parseVariant(String variantName, JSONObject expJson) {
        Variant variant = new Variant(variantName);
        variant.json = expJson;
        // Keys of the variant object are domains, and each domain maps config keys to values, e.g.
        // {"ui":{"color":"red"}} gives PropertyKey("ui","color") -> "red".
        for (Iterator<String> domainIdIter = expJson.keys(); domainIdIter.hasNext(); ) {
            String domainId = domainIdIter.next();
            JSONObject domainConfigJson = expJson.optJSONObject(domainId);
            if (domainConfigJson == null) { // null means the value is not a JSONObject
                Log.e("YCONFIG", "The node associated with the key "
                        + "\"" + domainId + "\" is not a type of JSON Object");
                // This is a break, not a continue: one non-object domain stops the loop, so
                // domains iterated after it are never loaded.
                break;
            }
            for (Iterator<String> configIter = domainConfigJson.keys(); configIter.hasNext(); ) {
                String configKey = configIter.next();
                // optString turns numbers and booleans into their text, so only a missing key
                // yields null and gets skipped.
                String value = domainConfigJson.optString(configKey, null);

                if (value != null) {
                    variant.put(new PropertyKey(domainId, configKey), value);
                }
            }
        }
        return variant;
    }


    /**
     * Parses the JSONObject from the JsonReader
     *
     * @param readJsonData json stream reader
     * @return Map<String,Object> returns a map of json objects
     * @throws IOException
     */
    @TargetApi(11)
    public synchronized Map<String, Object> parseJSONReaderObject(JsonReader readJsonData) throws IOException {

        Map<String, Object> valueObject = new HashMap<>();

        if (readJsonData != null) {
            try {

                readJsonData.beginObject();

                while (readJsonData.hasNext()) {
                    String keyStr = readJsonData.nextName();
                    valueObject.put(keyStr, parseJSONReaderValue(readJsonData));
                }

                //There is no need to read the ':' or ',' characters in the inner methods or delimiter calling logic
                readJsonData.endObject();

            } catch (UnsupportedEncodingException e) {
                Log.e("YCONFIG", "Unsupported encoding!", e);
            }
        }
        return valueObject;
    }

    /**
     * Parses the array from the JsonReader
     *
     * @param readJsonData json stream reader
     * @return List<Object> returns the list of parsed values
     */
    @TargetApi(11)
    public synchronized List<Object> parseJSONReaderArray(JsonReader readJsonData) {

        List<Object> valueList = null;

        if (readJsonData != null) {
            valueList = new ArrayList<>();
            try {
                readJsonData.beginArray();
                while (readJsonData.hasNext()) {
                    valueList.add(parseJSONReaderValue(readJsonData));
                }
                readJsonData.endArray();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return valueList;
    }


    /**
     * Parses the next value of the JsonReader
     *
     * @param readJsonData json stream reader
     * @return Object Value Object, Map<String,Object> or List<Object>
     */
    @TargetApi(11)
    public Object parseJSONReaderValue(JsonReader readJsonData) {

        Object outputObject = null;

        if (readJsonData != null) {
            try {

                // Arrays and objects recurse back into this method, so nesting depth is bounded
                // only by the stack.
                if (readJsonData.peek() == JsonToken.BEGIN_ARRAY) {
                    outputObject = parseJSONReaderArray(readJsonData);
                } else if (readJsonData.peek() == JsonToken.BEGIN_OBJECT) {
                    outputObject = parseJSONReaderObject(readJsonData);
                } else {
                    outputObject = checkValueType(readJsonData);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return outputObject;

    }

    /**
     * Parses the JSON string containing feature config.
     *
     * @param configProcessor Processor to resolve the config metatags
     * @param jsonObject      metadata of feature config in JSON format
     * @return JSONObject map of sdk names to feature configs
     * @throws IOException
     */
    @TargetApi(11)
    public synchronized JSONObject parseFeatureJson(ConfigProcessor configProcessor, String jsonObject)
            throws IOException, JSONException {

        Map<String, Object> featureConfigMap = null;
        Map<String, Object> result = null;

        if (jsonObject == null) {
            return null;
        }

        // Encoding with UTF-8 here and decoding with the platform default charset below agree only
        // where that default is UTF-8.
        InputStream inStream = new ByteArrayInputStream(jsonObject.getBytes(Charset.forName("UTF-8")));
        JsonReader readJsonData = new JsonReader(new InputStreamReader(inStream));

        readJsonData.beginObject();
        while (readJsonData.hasNext()) {
            String name = readJsonData.nextName();

            if (name.equals("feature")) {
                featureConfigMap = parseJSONReaderObject(readJsonData);
            } else {
                readJsonData.skipValue();
            }
        }
        readJsonData.endObject();

        // Returns null for no "feature" member, or for an empty one, so callers cannot tell this
        // apart from a null input.
        if (featureConfigMap == null || featureConfigMap.size() == 0) {
            return null;
        }

        result = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : featureConfigMap.entrySet()) {
            String sdk = entry.getKey();
            Object o = entry.getValue();

            // Non-object sdk entries and empty ones are dropped rather than copied through.
            if (o == null || !(o instanceof Map)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> sdkConfig = (Map<String, Object>) o;

            if (sdkConfig.size() <= 0) {
                continue;
            }

            Object inputConfig = resolveFeatureConfigMetaTags(sdk, sdkConfig, configProcessor);
            if (inputConfig != null) {
                result.put(sdk, inputConfig);
            } else {
                result.put(sdk, sdkConfig);
            }
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                Log.e("YCONFIG", "Error in closing stream", e);
                return null;
            }
        }

        // result is never null at this point, so this always converts the map to a JSONObject.
        return (result != null) ? (JSONObject) toJSON(result) : null;
    }

    private Object resolveFeatureConfigMetaTags(String rootKeyName, Object rootObject, ConfigProcessor configProcessor) {
        return configProcessor.processConfigObject(rootKeyName, rootObject);
    }

    /**
     * Reads a primitive value as a string; JSON null yields null.
     *
     * @param readJsonData json stream reader
     * @return the value as a string
     */
    @TargetApi(11)
    private String checkValueType(JsonReader readJsonData) {

        String retVal = null;
        try {
            if (readJsonData.peek() == JsonToken.BOOLEAN) {
                retVal = String.valueOf(readJsonData.nextBoolean());
            } else if (readJsonData.peek() == JsonToken.NULL) {
                readJsonData.nextNull();
                retVal = null;
            } else {
                retVal = readJsonData.nextString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    private Object toJSON(Object o) throws JSONException {
        Object result;

        if (o instanceof Map) {
            result = new JSONObject();
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = (Map<Object, Object>) o;
            for (Object key : map.keySet()) {
                ((JSONObject) result).put(key.toString(), toJSON(map.get(key)));
            }
        } else if (o instanceof Iterable) {
            result = new JSONArray();
            for (Object v : (Iterable<?>) o) {
                ((JSONArray) result).put(toJSON(v));
            }
        } else {
            result = (o == null) ? JSONObject.NULL : o.toString();
        }

        return result;
    }
}
