/*
 * Stand-in for the remote config and experiments service (yconfig's traffic splitter): answers
 * the POST the SDK sends from the experiment definitions in stubs/yconfig-experiments.json. Each
 * request is assigned one variant per experiment, the same one for the same device (B cookie);
 * responseType "all" gets every variant. The body is {"experiments":{name:{"assigned","variants"}},
 * "feature":{...}}.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigService {

    static final String DEFINITIONS = "stubs/yconfig-experiments.json";

    private final List<JSONObject> mRequests = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, String> mAssigned = new ConcurrentHashMap<String, String>();
    private volatile boolean mAvailable = true;

    /** The request bodies received so far. */
    public List<JSONObject> requests() {
        return new CopyOnWriteArrayList<JSONObject>(mRequests);
    }

    /** The variant last assigned for the experiment, or null. */
    public String assigned(String experiment) {
        return mAssigned.get(experiment);
    }

    /** While unavailable, every request is answered 500. */
    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    public final StandInServer.Endpoint endpoint = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            if (!mAvailable) {
                return new StandInServer.Response(500, "text/plain", "Service unavailable".getBytes("UTF-8"));
            }
            try {
                JSONObject body = new JSONObject(new String(request.body, "UTF-8"));
                mRequests.add(body);
                JSONObject definitions = new JSONObject(read(new File(DEFINITIONS)));
                String device = request.header("Cookie") != null ? request.header("Cookie") : body.optString("appId");
                JSONObject experiments = definitions.getJSONObject("experiments");
                JSONObject reply = new JSONObject();
                JSONObject replyExperiments = new JSONObject();
                for (Iterator<String> names = experiments.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONObject variants = experiments.getJSONObject(name).getJSONObject("variants");
                    String assigned = pick(variants, device + name);
                    mAssigned.put(name, assigned);
                    JSONObject experiment = new JSONObject();
                    experiment.put("assigned", assigned);
                    if ("all".equals(body.optString("responseType"))) {
                        experiment.put("variants", variants);
                    } else {
                        experiment.put("variants", new JSONObject().put(assigned, variants.getJSONObject(assigned)));
                    }
                    replyExperiments.put(name, experiment);
                }
                reply.put("experiments", replyExperiments);
                reply.put("feature", definitions.getJSONObject("feature"));
                return new StandInServer.Response(200, "application/json", reply.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                return new StandInServer.Response(400, "text/plain", ("Bad request: " + e.getMessage()).getBytes("UTF-8"));
            }
        }
    };

    /** One of the variants, always the same for the same key. */
    private static String pick(JSONObject variants, String key) {
        int index = (key.hashCode() & 0x7fffffff) % variants.length();
        Iterator<String> ids = variants.keys();
        for (int i = 0; i < index; i++) {
            ids.next();
        }
        return ids.next();
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new String(StandInServer.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
