package com.yahoo.mobile.client.share.network.MultiPartRequest;

import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Implements the {@link org.apache.http.HttpEntity} for multi part requests.
 * This creates and serializes the Multi-part form style POST content.
 */
public class MultiPartEntity extends AbstractHttpEntity {

    /**
     * Tag passed to Log.e when writeTo catches an encoding or I/O failure.
     */
    private static final String TAG = MultiPartEntity.class.getSimpleName();
    /**
     * Chunk size for copying file fields; the whole file is never held in memory, only one buffer
     * of this size at a time.
     */
    private static final int CHUNK_BUFFER_SIZE_BYTES = 4096;

    // String constants
    private static final String STENCIL_CONTENT_DISPOSITION =
            "Content-Disposition: form-data; name=\"%s\"";
    /**
     * File fields reuse the plain disposition and append the filename parameter, so both headers
     * stay in step.
     */
    private static final String STENCIL_CONTENT_DISPOSITION_FILENAME =
            STENCIL_CONTENT_DISPOSITION + "; filename=\"%s\"";
    private static final String STENCIL_CONTENT_TYPE = "Content-Type: %s";
    /**
     * Two dashes precede every boundary line, and the closing boundary is also followed by two
     * more.
     */
    private static final byte[] MIME_BOUNDARY_MARKER = {'-', '-'};
    private static final byte[] CR_LF = {'\r', '\n'};

    // List of form fields to serialize into the request
    private List<MultiPartFormField> mMultiPartFormFields;

    // The boundary to separate the fields in the request
    private String mBoundary;

    // The input stream of the file field currently being written
    private InputStream mInputStream;
    /**
     * Recomputed from scratch on every getContentLength call, so it never carries stale totals
     * between calls.
     */
    private long mContentLength;

    /**
     * Instantiates a new {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartEntity}
     * with the passed in values. Maps the list of {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartFormField}s
     * and serializes them as multipart/form request
     *
     * @param aBoundary            - Boundary of the request. - This should be UUID or some long
     *                             random string and unique to every request
     * @param aMultiPartFormFields - List of {@link MultiPartFormField} for this request.
     */
    public MultiPartEntity(String aBoundary,
            List<MultiPartFormField> aMultiPartFormFields) {

        // Set the boundary of the request = aBoundary or timestamp if not provided
        if (!Util.isEmpty(aBoundary)) {
            mBoundary = aBoundary;
        } else {
            // Fallback boundary: thirty dashes plus the current time in milliseconds, e.g.
            // "------------------------------1700000000000".
            mBoundary = "------------------------------" +
                        System.currentTimeMillis();
        }

        // Set the list or create another array list of fields for serialization
        if (Util.isEmpty(aMultiPartFormFields)) {
            // An empty or null list becomes an empty list, so getContentLength never meets null;
            // writeTo still rejects it.
            mMultiPartFormFields = new ArrayList<MultiPartFormField>();
        } else {
            mMultiPartFormFields = aMultiPartFormFields;
        }

    }

    /**
     * Reports the entity as repeatable
     *
     * @see org.apache.http.HttpEntity#isRepeatable()
     */
    @Override
    public boolean isRepeatable() {
        // Field values are rebuilt on each write, but a file field's stream is closed after
        // writeTo, so a second write of a file field reads a closed stream.
        return true;
    }

    /**
     * Calculates the content length of the POST data, matching the bytes written by
     * {@link #writeTo(OutputStream)}.
     *
     * @see org.apache.http.HttpEntity#getContentLength()
     */
    @Override
    public long getContentLength() {

        // Set content length
        mContentLength = 0;

        // Loop through each mime -multi part field and calculate the bytes for each boundary and delimiter
        for (int i = 0; i < mMultiPartFormFields.size(); i++) {

            // Add byte length of boundary marker
            mContentLength += (MIME_BOUNDARY_MARKER.length);

            // Add byte length of boundary
            mContentLength += (mBoundary.length());

            // Add bytes for CR_LF line return and feed
            mContentLength += (CR_LF.length);

            // Each step below must mirror writeTo byte for byte, or the declared length will not
            // match what is sent.
            MultiPartFormField field = mMultiPartFormFields.get(i);

            if (field instanceof MultiPartFormFileField) {
                // Field is a file

                String contentDisposition = String.format(STENCIL_CONTENT_DISPOSITION_FILENAME,
                                            field.getFieldName(), ((MultiPartFormFileField) field).getFileName());

                // Lengths come from the platform default charset while writeTo encodes UTF-8;
                // these only agree for ASCII or a UTF-8 default.
                int contentDispositionLength = contentDisposition.getBytes().length;

                // Add bytes for content disposition string + line return and line feed
                mContentLength += (contentDispositionLength);
                mContentLength += (CR_LF.length);

                // Add bytes for the file content type and line return and line feed + additional line feed
                String contentType = String.format(STENCIL_CONTENT_TYPE, field.getContentType());
                int contentTypeLength = contentType.getBytes().length;

                // File fields always write a Content-Type line, even when it is null, so its
                // length is always counted here.
                mContentLength += contentTypeLength;
                mContentLength += (CR_LF.length);
                // The second CRLF is the blank line ending the part headers.
                mContentLength += (CR_LF.length);

                // Add length of the file content plus additional return feed
                mContentLength += (int) ((MultiPartFormFileField) field).getLength();
                // The declared file length is trusted as is; if the stream yields a different
                // number of bytes, the body length will not match.
                mContentLength += CR_LF.length;

            } else {
                // Regular form field

                // Add bytes for content disposition string + line return and line feed
                String contentDisposition = String.format(STENCIL_CONTENT_DISPOSITION,
                                            field.getFieldName());

                // Example: name "id" gives 38 bytes plus 2 for CRLF.
                int contentDispositionLength = contentDisposition.getBytes().length;
                mContentLength += contentDispositionLength;
                mContentLength += (CR_LF.length);

                // Content-Type is optional
                if (!Util.isEmpty(field.getContentType())) {

                    // Add bytes for the content type and line return and line feed
                    String contentType = String.format(STENCIL_CONTENT_TYPE, field.getContentType());
                    int contentTypeLength = contentType.getBytes().length;

                    mContentLength += (contentTypeLength);

                    mContentLength += (CR_LF.length);
                }

                // Add bytes for the value of the field
                int fieldValueLength = field.getFieldValue().getBytes().length;
                // Blank line separating headers from the value, then the value and its trailing
                // CRLF.
                mContentLength += CR_LF.length;
                mContentLength += fieldValueLength;
                mContentLength += CR_LF.length;
            }

        }

        // Add closing boundary length
        mContentLength += (MIME_BOUNDARY_MARKER.length);
        // Closing line is "--" + boundary + "--" + CRLF, e.g. 4 + 6 + 2 = 12 bytes extra beyond
        // the boundary itself.
        mContentLength += (mBoundary.length());
        mContentLength += (MIME_BOUNDARY_MARKER.length);
        mContentLength += (CR_LF.length);

        // With no fields the total is just the closing line, although writeTo refuses to write
        // anything.
        return mContentLength;
    }

    /**
     * Not supported; always returns null
     *
     * @see org.apache.http.HttpEntity#getContent()
     */
    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // Callers must stream through writeTo; there is no InputStream view of the body.
        return null;
    }

    /**
     * Writes entire entity to the output stream, in a multi-part format
     *
     * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        DataOutputStream outstream = null;

        if (outputStream == null) {
            throw new IllegalArgumentException(
                    "Output stream may not be null");
        }

        // An empty form is rejected before anything is written, so no half-written body goes out.
        if (Util.isEmpty(mMultiPartFormFields)) {
            throw new IllegalArgumentException(
                    "Multipart request form does not contain any fields.");
        }

        try {
            outstream = new DataOutputStream(outputStream);

            for (int i = 0; i < mMultiPartFormFields.size(); i++) {
                outstream.write(MIME_BOUNDARY_MARKER);
                // Every boundary line is written as "--" + boundary + CRLF.
                outstream.write(mBoundary.getBytes("UTF-8"));
                outstream.write(CR_LF);

                MultiPartFormField field = mMultiPartFormFields.get(i);

                if (field instanceof MultiPartFormFileField) {
                    // Field is a file

                    outstream.write(String.format(STENCIL_CONTENT_DISPOSITION_FILENAME,
                                                  field.getFieldName(), ((MultiPartFormFileField) field).getFileName())
                                    .getBytes("UTF-8"));

                    outstream.write(CR_LF);

                    outstream.write(String.format(STENCIL_CONTENT_TYPE, ((MultiPartFormFileField) field)
                                                  .getContentType()).getBytes("UTF-8"));

                    outstream.write(CR_LF);
                    outstream.write(CR_LF);

                    byte[] buffer = new byte[CHUNK_BUFFER_SIZE_BYTES];

                    // Write bytes of this infile stream out to the outputstream.
                    mInputStream = ((MultiPartFormFileField) field).getInputStream();

                    // Number of bytes retrieved by the last read; copying stops when it is not positive
                    long bytesRead = mInputStream.read(buffer, 0, CHUNK_BUFFER_SIZE_BYTES);

                    // Copies until read returns -1 (end of stream); a zero-byte read also ends the
                    // copy.
                    while (bytesRead > 0) {
                        outstream.write(buffer, 0, (int) bytesRead);
                        bytesRead = mInputStream.read(buffer, 0,
                                                      CHUNK_BUFFER_SIZE_BYTES);
                    }

                    outstream.write(CR_LF);

                } else {
                    // Regular field

                    outstream.write(String.format(STENCIL_CONTENT_DISPOSITION,
                                                  field.getFieldName()).getBytes("UTF-8"));
                    outstream.write(CR_LF);

                    // Check to see if content type is present
                    if (!Util.isEmpty(field.getContentType())) {

                        outstream.write(String.format(STENCIL_CONTENT_TYPE, field.getContentType())
                                        .getBytes("UTF-8"));

                        outstream.write(CR_LF);
                    }

                    // Empty line ending the headers of this part, always written whether or not a
                    // Content-Type line was.
                    outstream.write(CR_LF);
                    outstream.write(field.getFieldValue().getBytes("UTF-8"));
                    outstream.write(CR_LF);
                }
            }

            // Closing delimiter after the last part.
            outstream.write(MIME_BOUNDARY_MARKER);
            outstream.write(mBoundary.getBytes("UTF-8"));
            outstream.write(MIME_BOUNDARY_MARKER);
            outstream.write(CR_LF);

            outstream.flush();

        } catch (UnsupportedEncodingException e) {
            // Encoding and I/O failures are logged and rethrown, so callers learn the body was
            // not fully written.
            Log.e(TAG, "Error Encoding field", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error writing to outputstream", e);
            throw e;
        } finally {
            // Closing the input source stream
            if (mInputStream != null) {
                // Only the stream of the last file field written is held here; earlier file
                // streams are replaced without being closed.
                mInputStream.close();
            }
            if (outstream != null) {
                // Closing the wrapper also closes the caller's outputStream.
                outstream.close();
            }
        }
    }

    /**
     * Reported as non-streaming even though file content is copied from a stream.
     */
    @Override
    public boolean isStreaming() {

        return false;
    }

    public String getBoundary() {
        return mBoundary;
    }
}
