/*
 * Carries one file part of a multipart form: its file name, the stream to copy and its declared
 * byte length. MultiPartEntity reads the stream in chunks while writing the body and closes it
 * afterwards. It also adds the declared length to the content length without checking the stream.
 * The field value stays null for file parts.
 */
package com.yahoo.mobile.client.share.network.MultiPartRequest;

import com.yahoo.mobile.client.share.util.Util;

import java.io.InputStream;

/**
 * Represents a file field in the multi part form request
 */
public class MultiPartFormFileField extends MultiPartFormField {

    private String mFileName;
    private InputStream mInputStream;
    /**
     * Must equal the bytes the stream yields, or the computed content length disagrees with what
     * is written.
     */
    private long mLength;

    public MultiPartFormFileField(String aFileName, InputStream aInputStream,
            long aLength, String aContentType) {
        super(null, null);

        // A null or empty name falls back to "filename"; setFileName applies no such default.
        if (Util.isEmpty(aFileName)) {
            mFileName = "filename";
        } else {
            mFileName = aFileName;
        }

        mInputStream = aInputStream;
        mLength = aLength;
        mContentType = aContentType;
    }

    public MultiPartFormFileField(String aFormFieldName, String aFileName, InputStream aInputStream,
            long aLength, String aContentType) {
        super(aFormFieldName, null);

        if (Util.isEmpty(aFileName)) {
            mFileName = "filename";
        } else {
            mFileName = aFileName;
        }

        mInputStream = aInputStream;
        mLength = aLength;
        mContentType = aContentType;
    }

    public MultiPartFormFileField() {}

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String aFileName) {
        mFileName = aFileName;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public void setInputStream(InputStream aInputStream) {
        mInputStream = aInputStream;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long aLength) {
        mLength = aLength;
    }

}
