package com.flurry.android.impl.core.serializer;

import com.flurry.android.impl.core.util.GeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringSerializer implements Serializer<String>
{
    /** 
     * Serialize the string object
     */
    @Override
    public void serialize(OutputStream outputStream, String object) throws IOException
    {
        if (outputStream == null || object == null) {
            return;
        }
        //Write to output stream
        byte[] objectBytes = object.getBytes("utf-8");
        outputStream.write(objectBytes, 0, objectBytes.length);
    }

    /**
     * Do the object deserialization
     * @param inputStream The input stream used by this serializer
     * @return The object constructed out of the input stream
     */
    @Override
    public String deserialize(InputStream inputStream) throws IOException
    {
        // A null stream gives null. An empty stream gives an empty string.
        if (inputStream == null) {
            return null;
        }
       //Read all bytes of input stream
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GeneralUtil.copyStream(inputStream, output);
        // Decodes with the platform default charset, while serialize always encodes with UTF-8.
        return output.toString();
    }
}
