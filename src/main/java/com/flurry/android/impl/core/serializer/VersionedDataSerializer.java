package com.flurry.android.impl.core.serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * The versioned data serializer should be used for all new data files (any data file that does not
 * exist on disk already). The first step is to define a new serializer factory, which will have 
 * the serialize/deserialize code required per version.  
 * </p>
 * <p>
 * The following data is written to disk for the versioned data:
 * </p>
 * <ul>
 *  <li>A signature string to identify what the file is.  This is written and read via 
 *  DataOutputStream.writeUTF() and DataInputStream.readUTF()</li>
 *  <li>A current version of the serialization format: a 32-bit integer written with 
 *  DataOutputStream.writeInt().</li>
 *  <li>After this, the data written by the appropriate serializer is written to disk.</li>
 * </ul>
 * <p>
 * When reading from a file, the following is read:
 * </p>
 * <ul>
 *  <li>Read the signature string.  If the signature read does not match expectations, throw
 *  IOEXception.</li>
 *  <li>Read the version of the serialization format. If there is no appropriate serializer, 
 *      throw IOException.
 *  <li>Read the data blob via the appropriate serializer.</li>
 * </ul>
 */
public class VersionedDataSerializer<T> implements Serializer<T>
{
    /**
     * Written with writeUTF as a 2-byte length plus modified UTF-8. For example, "ab" takes 4
     * bytes. With the 4-byte version that follows, the header is 8 bytes.
     */
    private final String mSignature;
    private final int mCurrentVersion;
    private final VersionedSerializerFactory<T> mFactory;
    
    /**
     * Constructor of the versioned data
     * @param signature The signature written to file
     * @param currentVersion The current version of the data blob
     * @param factory The factory used to get the appropriate serializer
     */
    public VersionedDataSerializer(String signature, int currentVersion, VersionedSerializerFactory<T> factory) {
        mSignature = signature;
        mCurrentVersion = currentVersion;
        mFactory = factory;
    }
    
    /**
     * Serialize the data object into OutputStream
     */
    @Override
    public void serialize(OutputStream outputStream, T object) throws IOException
    {
        // A null factory silently writes nothing, not even the header.
        if (outputStream == null || mFactory == null) {
            return;
        }
        
        // Wrap in a DataOutputStream.  The wrapper is overloaded to not close the supplied
        // output stream.
        DataOutputStream dataStream = new DataOutputStream(outputStream) {
            @Override
            public void close() {
                // do nothing
            }
        };
        
        //Write the signature
        dataStream.writeUTF(mSignature);
        
        //Write the current version of data
        dataStream.writeInt(mCurrentVersion);
        
        //Serialize the data object
        Serializer<T> s = mFactory.createSerializerForVersion(mCurrentVersion);
        if (s != null) {
            // The payload goes through the wrapper so that the flush below pushes it out as well.
            s.serialize(dataStream, object);
        }
        else {
            throw new IOException("No serializer for version: " + mCurrentVersion);
        }
        
        // Force the output to go out
        dataStream.flush();
    }
    
    /**
     * Deserialize the data object from the InputStream
     */
    @Override
    public T deserialize(InputStream inputStream) throws IOException
    {
        if (inputStream == null || mFactory == null) {
            return null;
        }
        
        // Wrap in a DataInputStream.  The wrapper is overloaded to not close the supplied
        // input stream.
        DataInputStream dataStream = new DataInputStream(inputStream) {
            @Override
            public void close() {
                // do nothing
            }
        };
        
        //Verify the file signature
        String signature = dataStream.readUTF();
        // Checked before the version is read, so a foreign file fails without any factory lookup.
        if (!mSignature.equals(signature)) {
            throw new IOException("Signature: " + signature + " is invalid");
        }
        
        //Read the data version
        int version = dataStream.readInt();
        
        //Deserialize the object
        Serializer<T> s = mFactory.createSerializerForVersion(version);
        if (s != null) {
            return s.deserialize(dataStream);
        }
        
        throw new IOException("No serializer for version: " + version);
    }
    
}
