package com.flurry.android.impl.core.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an object to a stream and reads it back. Implementations must read exactly what they
 * write, so that several records can follow one another on the same stream.
 */
public interface Serializer<T>
{
    /**
     * Must leave the stream open and at the end of its own record, since more records may follow.
     */
    void serialize(OutputStream outputStream, T object) throws IOException;

    T deserialize(InputStream inputStream) throws IOException;
}
