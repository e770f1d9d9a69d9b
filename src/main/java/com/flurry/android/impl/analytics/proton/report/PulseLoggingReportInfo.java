/*
 * Wraps an already encoded logging report as a byte array and stores it as a length-prefixed
 * record. The serializer writes a two-byte length, the bytes and then a trailing zero short. The
 * deserializer reads that layout back and returns null when the stored length is zero.
 */
package com.flurry.android.impl.analytics.proton.report;

import com.flurry.android.impl.core.serializer.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PulseLoggingReportInfo {

	private byte[] mData;

    /**
     * Leaves mData null; the deserializer uses it and then fills the array directly.
     */
    public PulseLoggingReportInfo() {
    }

	public PulseLoggingReportInfo(byte[] aData) {
		this.mData = aData;
    }
    
    public byte[] getReportInfo() {
    	return this.mData;
    }
    
	public static class PulseLoggingReportInfoSerializer implements Serializer<PulseLoggingReportInfo> {
		@Override
		public void serialize(OutputStream aOutputStream, PulseLoggingReportInfo aLoggingReportInfo) throws IOException {
			if (aOutputStream != null && aLoggingReportInfo != null) {
				DataOutputStream dataOutputStream = new DataOutputStream(aOutputStream){
					@Override
                    public void close() {
                    }
                };
				
		        // mData must be set; its length goes out in two bytes, so a 300-byte report writes
		        // 0x012C followed by the 300 bytes.
		        int dataSize = aLoggingReportInfo.mData.length;
				dataOutputStream.writeShort(dataSize);
				dataOutputStream.write(aLoggingReportInfo.mData);
				dataOutputStream.writeShort(0);
				dataOutputStream.flush();
			}
		}

		@Override
		public PulseLoggingReportInfo deserialize(InputStream aInputStream) throws IOException {
            PulseLoggingReportInfo loggingReportInfo = null;
			if (aInputStream != null) {
				DataInputStream dataInputStream = new DataInputStream(aInputStream){
					@Override
                    public void close() {
                    }
                };
				// Read as unsigned so that lengths 32768-65535 come back positive; a zero length
				// returns null without reading the trailing short.
				int dataSize = dataInputStream.readUnsignedShort();
                if (dataSize != 0) {
                    loggingReportInfo = new PulseLoggingReportInfo();
                    loggingReportInfo.mData = new byte[dataSize];
                    dataInputStream.readFully(loggingReportInfo.mData);
                    // Consumes the trailing short written after the data, leaving the stream at
                    // the start of the next record.
                    dataInputStream.readUnsignedShort();
                }
			}
            return loggingReportInfo;
		}
	}
}
