/*
 * Stores HttpParams in their form-encoded byte form and rebuilds them by filling a fresh
 * HttpParams from that encoding, so both directions rely on HttpParams keeping its write and read
 * formats in step.
 */
package com.flurry.android.impl.core.serializer;

import com.flurry.android.impl.core.network.HttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is for serializing HttpParams
 *
 */
public class HttpParamsSerializer implements Serializer<HttpParams>
{
    @Override
    public void serialize(OutputStream outputStream, HttpParams object) throws IOException
    {
        if (outputStream == null || object == null) {
            return;
        }
        
        object.writeFormEncodedByteStream(outputStream);
    }

    @Override
    public HttpParams deserialize(InputStream inputStream) throws IOException
    {
        // A null stream returns null rather than an empty params object.
        if (inputStream == null) {
            return null;
        }
        
        HttpParams serializerObj = new HttpParams();
        serializerObj.readFormEncodedByteStream(inputStream);
        
        return serializerObj;
    }
}
