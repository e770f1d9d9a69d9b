/*
 * Round-trips a 70000-byte report through the report serializer over in-memory streams and checks
 * that the bytes come back whole and unchanged.
 */
package com.flurry.android.impl.analytics.report;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * A session report kept on disk reads back as it was written.
 */
public class FlurryAnalyticsSessionReportTest {

    @Test
    public void aReportOfMoreThan64KiBReadsBackWhole() throws Exception {
        // error details alone may reach 160000 bytes
        byte[] data = new byte[70000];
        // A nonzero fill means any byte that is dropped or left as zero on the way back shows up
        // as a mismatch rather than as equal data.
        Arrays.fill(data, (byte) 7);
        FlurryAnalyticsSessionReport.FlurryAnalyticsSessionReportSerializer serializer =
                new FlurryAnalyticsSessionReport.FlurryAnalyticsSessionReportSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(out, new FlurryAnalyticsSessionReport(data));
        // 70000 is above 65536 (64 KiB), so a length field limited to 16 bits could not hold it.
        // The read gets exactly the bytes written and nothing more.
        FlurryAnalyticsSessionReport read = serializer.deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(data, read.getReportData());
    }
}
