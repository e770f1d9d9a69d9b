package com.flurry.android.impl.core.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Forwards to the wrapped serializer. Subclasses can add behaviour around these calls.
 */
public class FilterSerializer<ObjectType> implements Serializer<ObjectType>
{
    //The serializer used to serialize/deserialize object
    protected final Serializer<ObjectType> mSerializer;
    
    /**
     * Constructor
     * @param serializer The serializer used to serialize/deserialize object
     */
    public FilterSerializer(Serializer<ObjectType> serializer)
    {
        mSerializer = serializer;
    }
    
    /**
     * Do the object serialization
     * @param outputStream The output stream used by serializer
     * @param object The object to be serialized
     */
    @Override
    public void serialize(OutputStream outputStream, ObjectType object) throws IOException
    {
        // Any null (wrapped serializer, stream or object) makes this a silent no-op.
        if (mSerializer != null && outputStream != null && object != null) {
            mSerializer.serialize(outputStream, object);
        }
    }
    
    /**
     * Do the object deserialization
     * @param inputStream The input stream used by this serializer
     * @return The object constructed out of the input stream
     */
    @Override
    public ObjectType deserialize(InputStream inputStream) throws IOException
    {
        // Returns null when there is no wrapped serializer, the same as for a null stream.
        if (mSerializer != null && inputStream != null) {
            return mSerializer.deserialize(inputStream);
        }
        
        return null;
    }
}
