package com.flurry.android.impl.core.serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a filter serializer which serializes a list of records of type T
 * Each record should be individually serializable, and known the number of records in the list
 * such that the deserializer will know when to stop reading.
 */
public class RecordListSerializer<T> implements Serializer<List<T>>
{
    // Serializer for each individual object
    Serializer<T> mRecordSerializer;

    /**
     * Constructor that takes in an underlying record serializer
     * @param recordSerializer the serializer used for individual records, this
     * must be non-null
     */
    public RecordListSerializer(Serializer<T> recordSerializer)
    {
        // Checked here so the per-record loops never need a null check.
        if (recordSerializer == null) {
            throw new IllegalArgumentException("RecordSerializer cannot be null");
        }
        mRecordSerializer = recordSerializer;
    }

    /**
     * Serialize records
     */
    @Override
    public void serialize(OutputStream outputStream, List<T> object) throws IOException
    {
        if (outputStream == null) {
            return;
        }

        // Wrap in a DataOutputStream.  The wrapper is overloaded to not close the supplied
        // output stream.
        DataOutputStream dataOut = new DataOutputStream(outputStream) {
            @Override
            public void close() {
                // do nothing
            }
        };
        
        // A null list is written as count 0 and reads back as an empty list, not null.
        int numRecords = (object != null) ? object.size() : 0;
        dataOut.writeInt(numRecords);
        
        for (int i = 0; i < numRecords; i++) {
            // Records go straight to the underlying stream. Only the count passes through the
            // wrapper.
            mRecordSerializer.serialize(outputStream, object.get(i));            
        }
        
        // Force the output to go out
        dataOut.flush();
    }

    /**
     * Deserialize records
     */
    @Override
    public List<T> deserialize(InputStream inputStream) throws IOException
    {
        if (inputStream == null) {
            return null;
        }

        // Wrap in a DataInputStream.  The wrapper is overloaded to not close the supplied
        // input stream.
        DataInputStream dataIn = new DataInputStream(inputStream) {
            @Override
            public void close() {
                // do nothing
            }
        };

        // This throws EOFException if fewer than 4 bytes remain.
        int numRecords = dataIn.readInt();

        // A negative count from a corrupted stream makes this constructor throw
        // IllegalArgumentException, not IOException.
        List<T> recordList = new ArrayList<T>(numRecords);
        for (int i = 0; i < numRecords; i++) {
            T record = mRecordSerializer.deserialize(inputStream);
            
            // If for some reason we hit the end of stream, record will be null.
            // Throw a new exception so the higher level handling will work properly
            if (record == null) {
                throw new IOException("Missing record.");
            }
            recordList.add(record);
        }
        
        return recordList;
    }
}
