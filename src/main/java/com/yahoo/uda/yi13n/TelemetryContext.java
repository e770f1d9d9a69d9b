/*
 * Holds a telemetry event type with its JSON payload string and converts it to and from a
 * JSONObject keyed "telemtype" and "data"; SQLiteEventBuffer stores that object under "_telemetry"
 * and rebuilds it with makeTelemetryContext.
 */
package com.yahoo.uda.yi13n;

import org.json.JSONException;
import org.json.JSONObject;

// Wraps a telemetry event type together with its JSON payload
public class TelemetryContext {
	private YI13N.TelemetryEventType telemetryEventType;
	private String telemetryJSON = "";
	
	public TelemetryContext(YI13N.TelemetryEventType telemetryType, String json) {
		super();
		
		telemetryEventType = telemetryType;
		telemetryJSON = json;
	}
	
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		
		try {
			o.put("telemtype", telemetryEventType.getVal());
			o.put("data", telemetryJSON);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return o;
	}
 
	public static TelemetryContext makeTelemetryContext(JSONObject o) {
		String telJSON = "";

		// If a key is missing, the values not yet read keep their defaults, type 0 and empty data,
		// and typeForVal receives that type.
		int type = 0;
		try {
			type = o.getInt("telemtype");
			telJSON = o.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new TelemetryContext(YI13N.TelemetryEventType.typeForVal(type), telJSON);
	}
}
