package com.flurry.android.impl.core.serializer;

/**
 * Supplies the serializer for one version of a stored data format; see VersionedDataSerializer.
 */
public interface VersionedSerializerFactory<T>
{
    /**
     * @param version the format version read from, or about to be written to, the stream
     * @return the serializer for that version, or null if the version is not supported
     */
    Serializer<T> createSerializerForVersion(int version);
}
