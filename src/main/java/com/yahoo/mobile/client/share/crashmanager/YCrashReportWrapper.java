/*
 * Wraps one ACRA report and turns it into the multipart upload form. The constructor parses
 * CUSTOM_DATA once into key/value pairs, which the getters for breadcrumbs, version code and app
 * state read. buildForm gathers the gzipped raw payload (a minidump file or the Java stack trace),
 * the gzipped breadcrumb log, a JSON metadata block and its HMAC. It returns null instead of
 * throwing if any of these steps fails.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.content.pm.PackageInfo;

import com.yahoo.mobile.client.crashmanager.utils.MultiPartForm;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for handling ACRA {@link CrashReportData} report. This object is immutable.
 */
class YCrashReportWrapper {

    private final CrashReportData mReport;
    /**
     * When non-null, this marks a native minidump report and switches the raw data, the format
     * name and the report time over to that file.
     */
    private final String mMiniDumpPath;
    private final Map<String, String> mCustomData;

    public YCrashReportWrapper(final CrashReportData report) {
        this(report, null);
    }

    public YCrashReportWrapper(final CrashReportData report, final String miniDumpPath) {
        // Note that miniDumpPath can be null
        if (report == null) {
            throw new IllegalArgumentException("Must provide non-null report");
        }
        mReport = report;
        mMiniDumpPath = miniDumpPath;
        mCustomData = parseCustomData(report.get(ReportField.CUSTOM_DATA));
    }

    /**
     * Parses lines of the form "key = value", splitting at the first " = ". Lines without that
     * separator are skipped, and a later duplicate key overwrites an earlier one. A literal
     * backslash followed by n in a value becomes a real newline, so "a = x\ny" with a literal
     * backslash maps a to x, newline, y.
     */
    private static Map<String, String> parseCustomData(final String customData) {
        Map<String, String> map = new HashMap<String, String>();
        if (!Util.isEmpty(customData)) {
            String[] lines = customData.split("\n");
            for (String line : lines) {
                int idx = line.indexOf(" = ");
                if (idx >= 0) {
                    String key = line.substring(0, idx);
                    String val = line.substring(idx + 3).replaceAll("\\\\n", "\n");
                    map.put(key, val);
                }
            }
        }
        return map;
    }

    public String get(final ReportField key) {
        return mReport.get(key);
    }

    public String getCustomData(final String key) {
        return mCustomData.get(key);
    }

    public boolean isMiniDump() {
        return mMiniDumpPath != null;
    }

    public boolean isSilent() {
        // Any non-null IS_SILENT value, even an empty one, marks the report silent.
        return get(ReportField.IS_SILENT) != null;
    }

    public String rawFormat() {
        return isMiniDump() ? "minidump" : "java_stacktrace";
    }

    public byte[] rawBytes() throws IOException, UnsupportedEncodingException {
        // A Java report without STACK_TRACE throws NullPointerException here, which buildForm
        // catches and logs.
        return isMiniDump() ? YCrashManagerUtil.gzipDeflate(new File(mMiniDumpPath)) : YCrashManagerUtil.gzipDeflate(get(ReportField.STACK_TRACE).getBytes("UTF-8"));
    }

    public byte[] logBytes() throws IOException, UnsupportedEncodingException {
        String breadcrumbs = getCustomData("breadcrumbs");
        // Returns null when there are no breadcrumbs, and that null is passed on to both the
        // checksum and the log part.
        return Util.isEmpty(breadcrumbs) ? null : YCrashManagerUtil.gzipDeflate(breadcrumbs.getBytes("UTF-8"));
    }

    public int getReportVersionCode() {
        // Stays -1 when app_version_code is missing or not an integer; the parse error is logged.
        int versionCode = -1;
        try {
            String s = getCustomData("app_version_code");
            if (!Util.isEmpty(s)) {
                versionCode = Integer.parseInt(s);
            }
        } catch (Exception e) {
            Log.e("YCrashManager", e);
        }
        return versionCode;
    }

    public String getReportTimeString() {
        String time;
        if (isMiniDump()) {
            File f = new File(mMiniDumpPath);
            time = YCrashManagerUtil.reportTimeString(f.lastModified());
        } else {
            time = get(ReportField.USER_CRASH_DATE);
        }
        return time;
    }

    public MultiPartForm buildForm(final String buildId, final Map<String, String> tags,
            final String username, final PackageInfo packageInfo) {
        MultiPartForm form = null;
        try {
            form = buildFormImpl(buildId, tags, username, packageInfo);
        } catch (Exception e) {
            Log.e("YCrashManager", "Error while building form", e);
        }
        return form;
    }

    private MultiPartForm buildFormImpl(final String buildId, final Map<String, String> tags, final String username,
            final PackageInfo packageInfo) throws UnsupportedEncodingException, IOException, JSONException {
        byte[] raw = rawBytes();
        byte[] log = logBytes();

        byte[] meta = buildMetadata(raw, log, buildId, tags, username, packageInfo);
        // The HMAC covers exactly the metadata bytes that are added as the next part.
        byte[] metaHmac = YCrashManagerUtil.sha1Hmac(meta).getBytes();

        MultiPartForm form = new MultiPartForm();

        final String textPlain = "text/plain";
        final String appJson = "application/json";

        form.addPart("meta_hmac", metaHmac, textPlain, null);
        form.addPart("meta", meta, appJson, null);
        form.addPart("raw", raw, "application/octet-stream", "raw.gz");
        form.addPart("log", log, "application/octet-stream", "log.gz");

        form.build();

        return form;
    }

    private byte[] buildMetadata(final byte[] rawBytes, final byte[] logBytes, final String buildId,
            final Map<String, String> tags, final String username, final PackageInfo pi)
                    throws JSONException, IOException {
        JSONObject meta = new JSONObject();

        String appVersionCode = null;
        String appVersionName = null;
        // The installed version code and name are reported only when they match the report's own
        // version code; otherwise both stay null.
        if (pi != null && pi.versionCode == getReportVersionCode()) {
            appVersionCode = Integer.toString(pi.versionCode);
            appVersionName = pi.versionName;
        }

        meta.put("metadata_version", "1.0");
        meta.put("sdk_version", "1.0.21");
        meta.put("raw_format", rawFormat());
        meta.put("raw_checksum", YCrashManagerUtil.sha1Hex(rawBytes));
        meta.put("log_checksum", YCrashManagerUtil.sha1Hex(logBytes));
        meta.put("proguard_mapping_id", buildId);
        meta.put("app_state", getCustomData("app_state"));
        meta.put("app_start_date", getCustomData("app_start_date"));
        meta.put("app_package_name", get(ReportField.PACKAGE_NAME));
        meta.put("app_version_code", appVersionCode);
        meta.put("app_version_name", appVersionName);
        meta.put("hw_model", get(ReportField.PHONE_MODEL));
        meta.put("install_id", get(ReportField.INSTALLATION_ID));
        meta.put("is_silent", isSilent() ? "true" : null);
        meta.put("os_build", get(ReportField.BUILD));
        meta.put("os_version", get(ReportField.ANDROID_VERSION));
        meta.put("report_id", get(ReportField.REPORT_ID));
        meta.put("report_date", getReportTimeString());
        meta.put("report_version_code", Integer.toString(getReportVersionCode()));
        meta.put("tags", tags != null ? new JSONObject(tags) : null);
        meta.put("username", username);

        String s = meta.toString();
        if (Log.sLogLevel <= 3) {
            Log.d("YCrashManager", "Report metadata " + s);
        }
        // getBytes uses the platform default charset, and the same bytes feed the HMAC.
        return s.getBytes();
    }

}
