/*
 * Turns one session's data into a versioned binary record, or wraps bytes already in that form.
 * The building constructor reads the data holder's getters in a fixed order and writes each value
 * through a DataOutputStream into a byte array. The nested serializer stores that array as an int
 * length followed by the payload. It reads the array back into a new instance through the private
 * constructor. Anything that parses the payload depends on this exact write order, so adding,
 * removing or moving a write changes the format.
 */
package com.flurry.android.impl.analytics.report;

import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.impl.common.content.LocationProvider;
import com.flurry.android.impl.core.log.Flog;
import com.flurry.android.impl.core.serializer.Serializer;
import com.flurry.android.impl.core.util.GeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * A flurry analytics session report, typically stored on disk.
 * Its purpose is to wrap a report into a serialized format that can reliably be stored on disk.
 */
public class FlurryAnalyticsSessionReport {

    private static final String kLogTag = FlurryAnalyticsSessionReport.class.getSimpleName();
    /**
     * Written first as a short so a reader can tell which field layout follows; a change to the
     * write order goes with a change here.
     */
    private static final int kSessionSerialVersion = 8;
    /**
     * Cap on the summed getSize() of error logs whose bytes are written; e.g. sizes 100000 and
     * 70000 total 170000, so only the first is written.
     */
    private static final int kMaxErrorLogByteSize = 160000;
    /**
     * Package-private so the nested serializer can read and set it; it stays null after
     * deserializing a zero length.
     */
    byte[] mReportData;

    /**
     * Used only by the deserializer, which fills mReportData itself after reading the length.
     */
    private FlurryAnalyticsSessionReport() {
    }

    /**
     * Wraps the given bytes as they are, without checking their layout.
     */
    public FlurryAnalyticsSessionReport(byte[] binaryReport) {
        mReportData = binaryReport;
    }

    /**
     * The version, locale, time zone and user id go straight to writeUTF, which throws
     * NullPointerException on null and UTFDataFormatException past 65535 encoded bytes, so those
     * holder fields must be set and short enough.
     */
    public FlurryAnalyticsSessionReport(FlurryAnalyticsSessionReportDataHolder reportDataHolder) throws IOException {
        DataOutputStream os = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            os = new DataOutputStream(bos);

            // generate serial version
            os.writeShort(kSessionSerialVersion);

            os.writeUTF(reportDataHolder.getVersion());
            os.writeLong(reportDataHolder.getSessionStartTime());
            os.writeLong(reportDataHolder.getSessionLength());
            os.writeLong(reportDataHolder.getPauseTime());

            os.writeBoolean(true); // reserved

            // AppInfo
            os.writeByte(-1);
            // Each optional string is a presence flag followed by the value, so null and empty
            // both write only false.
            if (!TextUtils.isEmpty(reportDataHolder.getSessionOrigin())) {
                os.writeBoolean(true);
                os.writeUTF(reportDataHolder.getSessionOrigin());
            } else {
                os.writeBoolean(false);
            }

            if (!TextUtils.isEmpty(reportDataHolder.getDeepLink())) {
                os.writeBoolean(true);
                os.writeUTF(reportDataHolder.getDeepLink());
            } else {
                os.writeBoolean(false);
            }

            Map<String, String> sessionPropertyParams = reportDataHolder.getSessionPropertyParams();
            if (sessionPropertyParams == null) {
                // A null map and an empty one both write count 0, and a reader cannot tell them
                // apart; the count takes two bytes.
                os.writeShort((short) 0);
            } else {
                os.writeShort((short) sessionPropertyParams.size());
                for (Map.Entry<String, String> entry : sessionPropertyParams.entrySet()) {
                    os.writeUTF(entry.getKey());
                    os.writeUTF(entry.getValue());
                }
            }

            // DeviceInfo
            Map<String, String> sessionProperties = reportDataHolder.getSessionProperties();
            if (sessionProperties == null) {
                os.writeShort((short) 0);
            } else {
                // Unlike the params map, each pair here is followed by a reserved zero byte, so
                // the two maps have different entry layouts.
                os.writeShort((short) sessionProperties.size());
                for (Map.Entry<String, String> entry : sessionProperties.entrySet()) {
                    os.writeUTF(entry.getKey());
                    os.writeUTF(entry.getValue());

                    os.writeByte(0); // reserved
                }
            }

            os.writeUTF(reportDataHolder.getLocale());
            os.writeUTF(reportDataHolder.getTimeZone());
            // writeByte keeps only the low eight bits of these ints; e.g. the holder default -1
            // goes out as 0xFF.
            os.writeByte(reportDataHolder.getNetworkStatus());
            os.writeByte(reportDataHolder.getScreenOrientation());
            os.writeUTF(reportDataHolder.getUserId());

            // UserInfo
            if (reportDataHolder.getLocation() == null) {
                os.writeBoolean(false);
            } else {
                // Check precision level and optionally truncate lat/long.
                int precision = LocationProvider.getAnalyticsLocationPrecision();
                os.writeBoolean(true);
                os.writeDouble(GeneralUtil.truncate(reportDataHolder.getLocation().getLatitude(), precision));
                os.writeDouble(GeneralUtil.truncate(reportDataHolder.getLocation().getLongitude(), precision));
                os.writeFloat(reportDataHolder.getLocation().getAccuracy());
                os.writeBoolean(precision != -1);
            }

            os.writeInt(reportDataHolder.getPageViewCount());

            os.writeByte(-1); // reserved 1

            os.writeByte(-1); // reserved 2

            // A single byte; the holder default -1 is written as is when no gender was set.
            os.writeByte(reportDataHolder.getGender());

            // The Long may be null, so a flag comes first and the value is written only when
            // present.
            if (reportDataHolder.getBirthDate() == null) {
                os.writeBoolean(false);
            } else {
                os.writeBoolean(true);
                os.writeLong(reportDataHolder.getBirthDate());
            }

            // write event counts
            Map<String, EventCount> eventCounts = reportDataHolder.getEventCounts();
            if (eventCounts == null) {
                os.writeShort((short) 0);
            } else {
                os.writeShort((short) eventCounts.size());
                // Each entry is the event name followed by its int count.
                for (Map.Entry<String, EventCount> entry : eventCounts.entrySet()) {
                    os.writeUTF(entry.getKey());
                    os.writeInt(entry.getValue().value);
                }
            }

            List<EventLog> eventLog = reportDataHolder.getEvents();
            // write event binary details
            if (eventLog == null) {
                os.writeShort((short) 0);
            } else {
                os.writeShort((short) eventLog.size());
                for (EventLog event : eventLog) {
                    // Each event supplies its own encoded bytes with no length prefix, so a reader
                    // relies on EventLog's layout to find where one ends.
                    os.write(event.getBytes());
                }
            }

            // write analytics event complete full
            os.writeBoolean(reportDataHolder.getEventLogComplete());


            // write error count and binary details
            List<ErrorLog> errorLog = reportDataHolder.getErrors();
            // Counts how many leading errors fit under the cap and stops at the first that pushes
            // the running total past it, so smaller errors after it are dropped too; e.g. sizes
            // 150000, 20000 and 5000 write only the first.
            int totalErrorLogBytes = 0;
            int errorDetailsCount = 0;

            if (errorLog != null) {
                for (ErrorLog error : errorLog) {
                    totalErrorLogBytes += error.getSize();
                    // Write only kMaxErrorLogByteSize bytes of error details
                    if (totalErrorLogBytes > kMaxErrorLogByteSize) {
                        Flog.p(Log.WARN, kLogTag, "Error Log size exceeded. No more event details logged.");
                        break;
                    }
                    errorDetailsCount++;
                }
            }

            // The holder's total error count is written separately and may exceed
            // errorDetailsCount, the number of detail records that follow.
            os.writeInt(reportDataHolder.getErrorCount());
            os.writeShort((short) errorDetailsCount);
            for (int i = 0; i < errorDetailsCount; i++) {
                // errorLog cannot be null here, because errorDetailsCount only grows inside the
                // null check.
                os.write(errorLog.get(i).getBytes());
            }

            // write asset info
            os.writeInt(-1);
            os.writeShort((short) 0);

            // reserved for event logs
            os.writeShort((short) 0);

            // reserved for user ip log
            os.writeShort((short) 0);

            // Reached only when every write succeeded; on IOException the error is logged and
            // rethrown, and no report data is set.
            mReportData = bos.toByteArray();

        } catch (IOException e) {
            Flog.p(Log.ERROR, kLogTag, "", e);
            throw e;
        } finally {
            GeneralUtil.safeClose(os);
        }
    }

    /**
     * Returns the internal array, not a copy; it is null for a report deserialized from length 0.
     */
    public byte[] getReportData() {
        return mReportData;
    }

    /**
     * Frames a report on disk as an int length followed by the raw bytes. A null report
     * and an empty one both write length 0 and read back with mReportData null.
     */
    public static class FlurryAnalyticsSessionReportSerializer implements Serializer<FlurryAnalyticsSessionReport> {

        @Override
        public void serialize(OutputStream out, FlurryAnalyticsSessionReport object) throws IOException {
            // A null stream or report writes nothing at all, not even a length, so the reader gets
            // no frame for it.
            if (out == null || object == null) {
                return;
            }

            // A close on this wrapper is ignored so it cannot close the caller's stream, which
            // stays owned by the caller.
            DataOutputStream dos = new DataOutputStream(out) {
                @Override
                public void close() {
                    // ignore close call
                }
            };
            int dataLength = 0;
            if (object.mReportData != null) {
                dataLength = object.mReportData.length;
            }
            dos.writeInt(dataLength);
            if (dataLength > 0) {
                dos.write(object.mReportData);
            }
            // DataOutputStream forwards flush to out, so the bytes are pushed on before returning.
            dos.flush();
        }

        @Override
        public FlurryAnalyticsSessionReport deserialize(InputStream in) throws IOException {
            if (in == null) {
                return null;
            }

            DataInputStream dis = new DataInputStream(in) {
                @Override
                public void close() {
                    // ignore close call
                }
            };
            FlurryAnalyticsSessionReport inst = new FlurryAnalyticsSessionReport();
            // A zero or negative length gives an instance with null data and reads nothing more;
            // readFully throws EOFException if the stream ends before dataLength bytes.
            int dataLength = dis.readInt();
            if (dataLength > 0) {
                byte[] bytes = new byte[dataLength];
                dis.readFully(bytes);
                inst.mReportData = bytes;
            }
            return inst;
        }
    }


}
