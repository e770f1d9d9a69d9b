package com.yahoo.mobile.client.android.snoopy;

import android.content.Context;

import com.yahoo.mobile.client.android.snoopy.util.SnoopyUtils;
import com.yahoo.uda.yi13n.LinkView;
import com.yahoo.uda.yi13n.LinkViews;
import com.yahoo.uda.yi13n.PageParams;
import com.yahoo.uda.yi13n.YI13N;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Event store that starts YI13N and forwards Snoopy events to it; global parameters become YI13N
 * batch parameters.
 */
public class YSNYI13NForwardingStore implements YSNEventStore {

	/**
	 * Starts YI13N with the app's space id. A space id YI13N refuses leaves it unstarted: the
	 * refusal is logged and Snoopy goes on with its other stores.
	 *
	 * @param context
	 *            - Context from the application launching the event store
	 * @param projectId
	 *            - YWA project id, sent with every batch
	 * @param spaceId
	 *            - the app's space id, numeric
	 * @param environment
	 *            - The environment that snoopy is operating on.
	 * @param locationTrackingEnabled
	 *            - Adds the last known location to start and active events
	 * @param optOutTargeting
	 *            - Marks every batch as opted out of targeting
	 * @param logLevel
	 *            - The level of logging; Basic and above turns on YI13N's console logging
	 * @param delayFlush
	 *            - Not used by YI13N: it flushes on its own schedule
	 */
	public YSNYI13NForwardingStore(Context context, String projectId, String spaceId,
			YSNSnoopy.YSNEnvironment environment, boolean locationTrackingEnabled, boolean optOutTargeting,
			YSNSnoopy.YSNLogLevel logLevel, boolean delayFlush) {
		// Properties holds only text, so each boolean goes in as "true" or "false".
		Properties config = new Properties();
		config.setProperty("appspid", spaceId);
		config.setProperty("appname", context.getPackageName());
		config.setProperty("ywaprjid", projectId);
		// Always PROD, whatever environment is passed; environment is only used when logging a
		// start failure.
		config.setProperty("devmode", YI13N.DevMode.PROD.toString());
		config.setProperty("enable_location_logging", String.valueOf(locationTrackingEnabled));
		config.setProperty("optout_on", String.valueOf(optOutTargeting));
		config.setProperty("enable_console_logging",
				String.valueOf(logLevel.getVal() >= YSNSnoopy.YSNLogLevel.YSNLogLevelBasic.getVal()));
		try {
			YI13N.getInstance().start(YI13N.BufferType.SQLITE, config, context);
		} catch (Exception e) {
			// An invalid space id (e.g. not a number) is refused here; it must not stop the app.
			SnoopyUtils.logException(new IllegalArgumentException("YI13N not started: " + e.getMessage(), e),
					environment);
		}
	}

	@Override
	public void store(YSNEvent event) {
		// An event with no page parameters still gets an empty PageParams, so usergenf is always
		// sent: 1 for a user-driven event, 0 otherwise.
		PageParams pageParams = SnoopyUtils.getPageParamsFromMap(event.mParams);
		if (pageParams == null) {
			pageParams = new PageParams();
		}
		pageParams.addPair("usergenf", event.mFromUserInteraction ? 1 : 0);

		YI13N yi13n = YI13N.getInstance();
		// A space id of 0 means the event has none, and the app's space id is used instead.
		long spaceid = event.mSpaceid != 0 ? event.mSpaceid : yi13n.getAppSpaceid();
		LinkViews linkViews = toLinkViews(event.mLinkViews);
		switch (event.mEventType) {
		case SCREENVIEW:
			yi13n.logScreenview(event.mEventName, spaceid, pageParams, linkViews);
			break;
		// Lifecycle events are sent with neither a space id nor link views.
		case LIFECYCLE:
			// The lifecycle names are YI13N's own (app_start, app_act, app_inact).
			yi13n.logEvent(event.mEventName, pageParams);
			break;
		default:
			yi13n.logEvent(spaceid, event.mEventName, pageParams, linkViews);
			break;
		}
	}

	private static LinkViews toLinkViews(List<Map<String, String>> linkViews) {
		// Null stays null, so YI13N gets no link views; an empty list gives an empty LinkViews.
		if (linkViews == null) {
			return null;
		}
		LinkViews result = new LinkViews();
		for (Map<String, String> linkView : linkViews) {
			result.add(new LinkView(linkView));
		}
		return result;
	}

	@Override
	public void setGlobalParameter(String paramName, String paramValue) {
		YI13N.getInstance().setBatchParam(paramName, paramValue);
	}

	@Override
	public void setGlobalParameter(String paramName, Integer value) {
		YI13N.getInstance().setBatchParam(paramName, value);
	}

	@Override
	public int getValidReasonCodeForStore() {
		// A mask with a single bit set; changing it changes which events reach YI13N.
		return 2;
	}
}
