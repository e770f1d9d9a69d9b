/*
 * Writes a byte array to a stream as given, with no length or header, and reads one back by
 * copying the input into an in-memory buffer and returning its contents.
 */
package com.flurry.android.impl.core.serializer;

import com.flurry.android.impl.core.util.GeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArraySerializer implements Serializer<byte[]>
{
    @Override
    public void serialize(OutputStream outputStream, byte[] object) throws IOException
    {
        // A null stream or a null array writes nothing and raises no error.
        if (outputStream == null || object == null) {
            return;
        }
        
        //Write the content
        outputStream.write(object, 0, object.length);
    }

    @Override
    public byte[] deserialize(InputStream inputStream) throws IOException
    {
        if (inputStream == null) {
            return null;
        }
        
      //Read all bytes of input stream
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GeneralUtil.copyStream(inputStream, output);
        return output.toByteArray();
    }
}
