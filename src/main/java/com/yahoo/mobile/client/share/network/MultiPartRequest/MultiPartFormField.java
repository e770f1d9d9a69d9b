package com.yahoo.mobile.client.share.network.MultiPartRequest;

/**
 * Represents a form style non-file field
 */
public class MultiPartFormField {

    // Field name
    protected String mFieldName;

    // Field value
    protected String mFieldValue;
    /**
     * Optional for plain fields; when null or empty no Content-Type line is sent.
     */
    protected String mContentType;

    /**
     * Instantiates a new {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartFormField} object
     * with {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartFormField#mFieldName} and
     * the {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartFormField#mFieldValue}
     *
     * @param aFieldName - The name of the form field
     * @param aFieldValue - The value to set this at
     */
    public MultiPartFormField(String aFieldName, String aFieldValue) {
        mFieldName = aFieldName;
        mFieldValue = aFieldValue;
    }

    /**
     * Leaves every field null; the name and value must be set before writing, since the value's
     * bytes are read.
     */
    public MultiPartFormField() {}

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String aFieldName) {
        mFieldName = aFieldName;
    }

    public String getFieldValue() {
        return mFieldValue;
    }

    public void setFieldValue(String aFieldValue) {
        mFieldValue = aFieldValue;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String aContentType) {
        mContentType = aContentType;
    }
}
