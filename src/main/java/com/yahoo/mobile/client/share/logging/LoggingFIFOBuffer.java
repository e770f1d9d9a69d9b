/*
 * Keeps recent log records in a fixed-size circular byte array. addLogRecord writes them, and
 * readLogs decodes them back to text. Each record is a 0x2 marker, an 8-byte timestamp (most
 * significant byte first), then UTF-8 text. Once the write position wraps, new bytes overwrite the
 * oldest. readLogs starts at the write position, skips to the first marker, and decodes records
 * until it has covered one buffer length. Both methods lock the instance, so a read never sees a
 * half-written record.
 */
package com.yahoo.mobile.client.share.logging;

import com.yahoo.mobile.client.share.util.Util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingFIFOBuffer {

    /**
     * Formats each decoded timestamp in readLogs.
     */
    private static final SimpleDateFormat LOG_RECORD_DATE_FORMATTER = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z");

    private byte[] mLogBytes;
    /**
     * Next byte to write; after a wrap, it is also the oldest surviving byte.
     */
    private int mIndex;

    private final byte[] OPEN_BRACKET_BYTES = Util.getBytesFromString(" [ ");
    private final byte[] CLOSE_BRACKET_BYTES = Util.getBytesFromString(" ] ");
    private final byte[] FORWARD_SLASH_BYTES = Util.getBytesFromString("/");
    private final byte[] HYPHEN_BYTES = Util.getBytesFromString(" -- ");
    private final byte[] COLON_BYTES = Util.getBytesFromString(": ");

    /**
     * A size of 0 or less becomes 262144 bytes, and 2,000,000 becomes 1,048,576. Index 0 is
     * pre-marked with 0x2 so the reader finds a start marker before any record is written.
     */
    public LoggingFIFOBuffer(int fifoBufferMaxSize) {

        mIndex = 0;
        if (fifoBufferMaxSize <=0) {
            fifoBufferMaxSize = 256*1024;  // 256kb by default
        }
        else if (fifoBufferMaxSize >= 1024*1024) {
            fifoBufferMaxSize = 1024*1024;  // Hard limit 1Mb
        }
        mLogBytes = new byte[fifoBufferMaxSize];
        mLogBytes[0] = 0x2;
    }

    /**
     * Bytes go one at a time through the wrapping index, so a record may straddle the array end. A
     * record's end is known only from the next marker or the write position. Example: thread
     * "1"/"main", pid "1234", 'W', tag "Net", msg "hi" uses 38 bytes.
     */
    public void addLogRecord(long timeStamp, char severityLevel, String tag, String msg) {
        synchronized (this) {
            try {
                // |ControlStartOfRecord|LogRecordDate|[|ThreadID|/|ThreadName|--|ProcessID|]|SeverityLevelChar|/|Tag|:|msg.
                mLogBytes[mIndex % mLogBytes.length] = 0x2;
                incrementWriteIndex();
                writeLongBytes(timeStamp);
                writeBytes(OPEN_BRACKET_BYTES);
                writeBytes(String.valueOf(Thread.currentThread().getId()).getBytes("UTF-8"));
                writeBytes(FORWARD_SLASH_BYTES);
                writeBytes(Thread.currentThread().getName().getBytes("UTF-8"));
                writeBytes(HYPHEN_BYTES);
                writeBytes(String.valueOf(android.os.Process.myPid()).getBytes("UTF-8"));
                writeBytes(CLOSE_BRACKET_BYTES);
                // The severity letters Log passes are ASCII, so the one-byte cast keeps them
                // exact.
                mLogBytes[mIndex % mLogBytes.length] = (byte) severityLevel;
                incrementWriteIndex();
                writeBytes(FORWARD_SLASH_BYTES);
                writeBytes(tag.getBytes("UTF-8"));
                writeBytes(COLON_BYTES);
                writeBytes(msg.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exception) {
                android.util.Log.e("LoggingFIFOBuffer", "Error Encoding log message ", exception);
            }
        }
    }

    /**
     * mIndex stays within 0..length-1, wrapping to 0 after the last slot.
     */
    private void incrementWriteIndex() {
        if(mIndex == mLogBytes.length - 1) {
            mIndex = 0;
        }
        else {
            mIndex++;
        }
    }

    /**
     * Shifts by 56, 48, ... 0, so 0x0102030405060708 is stored as 01, 02, ..., 08.
     */
    private void writeLongBytes(long value){
        for (int i=0; i<8; i++) {
            mLogBytes[mIndex % mLogBytes.length] = (byte) ((value >> (8 * (7-i))) );
            incrementWriteIndex();
        }
    }

    private void writeBytes(byte[] bytes) {
        for (int i=0; i<bytes.length; i++) {
            mLogBytes[mIndex % mLogBytes.length] = bytes[i];
            incrementWriteIndex();
        }
    }

    public String readLogs() {
        StringBuilder returnLogString = new StringBuilder();
        synchronized (this) {

            //Find the first byte pointing to the first log record header.
            int readIndex = mIndex;
            int bytesRead = 0;
            // The bytesRead bound stops the scan after one full pass if no marker exists.
            while ((mLogBytes[readIndex % mLogBytes.length] != 0x2) && bytesRead < mLogBytes.length) {
                readIndex++;
                bytesRead++;
            }
            // Steps past the marker just found.
            readIndex++;
            bytesRead++;

            while (bytesRead < mLogBytes.length) {
                long timestamp;
                // Consecutive markers are skipped one byte at a time.
                if ((mLogBytes[readIndex % mLogBytes.length] == 0x2)) {
                    bytesRead++;
                    readIndex++;
                }
                else {
                     byte[] timestampBytes = new byte[8];
                     for (int i = 0; i < 8; i++) {
                         timestampBytes[i] = mLogBytes[(readIndex + i) % mLogBytes.length];
                     }
                     // Decodes the eight bytes in the order writeLongBytes stored them.
                     timestamp = Util.getLongFromByte( timestampBytes, 0, true);
                     returnLogString.append(LOG_RECORD_DATE_FORMATTER.format(new Date(timestamp)));
                     // Increment read index beyond Timestamp.
                     readIndex = readIndex + 8;
                     bytesRead = bytesRead + 8;

                     int currentRecordStartIndex = readIndex;
                     int currentRecordLength = 0;
                     //Find the next message delimiter.
                     while(mLogBytes[readIndex % mLogBytes.length] != 0x2 && (readIndex % mLogBytes.length != mIndex % mLogBytes.length)) {
                         currentRecordLength++;
                         readIndex++;
                         bytesRead++;
                     }

                     // If the record fits before the array end it is decoded in one piece;
                     // otherwise it is decoded in two pieces.
                     if (currentRecordStartIndex % mLogBytes.length + currentRecordLength < mLogBytes.length) {
                         String record = Util.getStringFromBytes(mLogBytes, currentRecordStartIndex % mLogBytes.length, currentRecordLength);
                         returnLogString.append(record);
                     }
                     else {
                         //Reached the end of data but still have data to read.
                         //So wrap around to zero to read index.
                        int midPointIndex = mLogBytes.length - currentRecordStartIndex % mLogBytes.length;
                        // Example: length 1000, start 990, length 30 gives midPointIndex 10, so
                        // bytes 990..999 are read, then 0..19.
                        returnLogString.append(Util.getStringFromBytes(mLogBytes, currentRecordStartIndex % mLogBytes.length, midPointIndex));
                        returnLogString.append(Util.getStringFromBytes(mLogBytes, 0, currentRecordLength - midPointIndex));
                     }
                     //Increment read index so that it points to next message start.
                     readIndex++;
                     bytesRead++;
                     returnLogString.append("\n");
                }
            }
        }
        return returnLogString.toString();
    }

}
