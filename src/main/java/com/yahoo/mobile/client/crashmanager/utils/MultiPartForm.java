/*
 * Builds a multipart/form-data request body in memory. Each addPart call appends a boundary line,
 * the part headers and the raw bytes to one byte buffer, and build appends the closing boundary
 * once. getContentLength and writePayloadToOutputStream both call build first, after which addPart
 * throws, so every part must be added before either is called. getContentType supplies the
 * matching header value with the same random boundary. Methods that touch the buffer or the built
 * flag are synchronized on the instance.
 */
package com.yahoo.mobile.client.crashmanager.utils;

import com.yahoo.mobile.client.share.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;

public class MultiPartForm {
    /**
     * Random hex token chosen per instance that separates the parts in the body; it must match the
     * value reported by getContentType.
     */
    private final String mBoundary;
    /**
     * Holds the whole encoded body; mOut writes into it, and its size is the content length.
     */
    private final ByteArrayOutputStream mBody;
    private final PrintStream mOut;
    /**
     * Set once the closing boundary is written; from then on the body is final and addPart rejects
     * new parts.
     */
    private boolean mPayloadBuilt;

    public MultiPartForm() {
        mPayloadBuilt = false;
        mBody = new ByteArrayOutputStream();
        mOut = new PrintStream(mBody);
        final Random rand = new Random();
        // Formats four random longs in hex with at least eight digits each, so the boundary is 32
        // to 64 hex characters long.
        mBoundary = String.format("%08x%08x%08x%08x",
                rand.nextLong(), rand.nextLong(), rand.nextLong(), rand.nextLong());
    }

    /**
     * This makes sure payload is only built once
     */
    public synchronized void build() {
        // Repeated calls from getContentLength and writePayloadToOutputStream append the closing
        // boundary only once; a second terminator would change both the length and the body.
        if (!mPayloadBuilt) {
            // add the terminating boundary now
            final StringBuilder postBuffer = new StringBuilder(12);
            postBuffer.append("--");
            postBuffer.append(mBoundary);
            postBuffer.append("--");
            postBuffer.append("\r\n");
            // The closing delimiter is "--", the boundary, "--" and CRLF, so a 32-character
            // boundary adds 38 bytes.
            mOut.print(postBuffer.toString());
            mOut.flush();
            mPayloadBuilt = true;
        }
    }

    /**
     * Get the content length of the payload
     * @return The length of the payload
     */
    public synchronized int getContentLength() {
        // Sealing first makes the reported size include the closing boundary, so it matches
        // exactly what writePayloadToOutputStream writes.
        build();
        return mBody.size();
    }

    /**
     * Writes a part's opening delimiter of "--", the boundary and CRLF, which is 36 bytes for a
     * 32-character boundary.
     */
    private synchronized void addBoundary() {
        final StringBuilder postBuffer = new StringBuilder(10);
        postBuffer.append("--");
        postBuffer.append(mBoundary);
        postBuffer.append("\r\n");
        mOut.print(postBuffer.toString());
    }

    public synchronized void writePayloadToOutputStream(OutputStream out) throws IOException {
        build();
        mBody.writeTo(out);
    }

    public synchronized void addPart(final String key, final byte[] value,
            final String contentType, final String filename) {
        // Parts cannot follow build, because the closing boundary is already in the buffer.
        if (mPayloadBuilt) {
            throw new IllegalStateException("Payload already built. Cannot add more parts");
        }

        // An empty key or a null value is skipped silently, adding nothing to the body instead of
        // throwing.
        if (Util.isEmpty(key) || value == null) {
            return;
        }

        addBoundary();

        String buffer = null;
            // Without a filename only the name parameter is written; otherwise printf fills both
            // %s placeholders, the key first and then the filename.
            if (Util.isEmpty(filename)) {
                buffer = constructContentDispositionWithoutFileName();
                mOut.printf(buffer, key);
            } else {
                buffer = constructContentDispositionWithFileName();
                mOut.printf(buffer, key, filename);
            }

        buffer = constructContentType(contentType);
        mOut.print(buffer);

        buffer = constructTransferEncoding();
        mOut.print(buffer);

        // The raw bytes follow the blank header-ending line, and the trailing CRLF puts the next
        // boundary on its own line, so a two-byte value adds four bytes here.
        mOut.write(value, 0, value.length);
        mOut.print("\r\n");
        mOut.flush();
    }

    /**
     * @return The content transfer encoding part of a multi-part payload
     */
    private String constructTransferEncoding() {
        final StringBuilder contentTransferEncodingBuilder = new StringBuilder(41);
        contentTransferEncodingBuilder.append("Content-Transfer-Encoding");
        contentTransferEncodingBuilder.append(":");
        contentTransferEncodingBuilder.append(" ");
        contentTransferEncodingBuilder.append("binary");
        contentTransferEncodingBuilder.append("\r\n");
        // The second CRLF makes the empty line that ends the part headers, so this header must be
        // written last, just before the value bytes.
        contentTransferEncodingBuilder.append("\r\n");
        return contentTransferEncodingBuilder.toString();
    }

    /**
     * @param contentType
     * @return The content type of the multi-part payload
     */
    private String constructContentType(final String contentType) {
        final StringBuilder contentTypeBuilder = new StringBuilder(25);
        contentTypeBuilder.append("Content-type");
        contentTypeBuilder.append(":");
        contentTypeBuilder.append(" ");
        contentTypeBuilder.append(contentType);
        contentTypeBuilder.append("\r\n");
        return contentTypeBuilder.toString();
    }

    /**
     * @return Content disposition string with file name parameter
     */
    private String constructContentDispositionWithFileName() {
        final StringBuilder contentDispositionBuilder = new StringBuilder(65);
        contentDispositionBuilder.append("Content-Disposition");
        contentDispositionBuilder.append(":");
        contentDispositionBuilder.append(" ");
        contentDispositionBuilder.append("form-data");
        contentDispositionBuilder.append(";");
        contentDispositionBuilder.append(" ");
        contentDispositionBuilder.append("name");
        contentDispositionBuilder.append("=");
        // Left as a %s placeholder that addPart fills through printf with the key; the one below
        // takes the filename.
        contentDispositionBuilder.append("\"%s\"");
        contentDispositionBuilder.append(";");
        contentDispositionBuilder.append("filename");
        contentDispositionBuilder.append("=");
        contentDispositionBuilder.append("\"%s\"");
        contentDispositionBuilder.append("\r\n");
        return contentDispositionBuilder.toString();
    }

    /**
     * @return Content disposition string without file name parameter
     */
    private String constructContentDispositionWithoutFileName() {
        final StringBuilder contentDispositionBuilder = new StringBuilder(47);
        contentDispositionBuilder.append("Content-Disposition");
        contentDispositionBuilder.append(":");
        contentDispositionBuilder.append(" ");
        contentDispositionBuilder.append("form-data");
        contentDispositionBuilder.append(";");
        contentDispositionBuilder.append(" ");
        contentDispositionBuilder.append("name");
        contentDispositionBuilder.append("=");
        contentDispositionBuilder.append("\"%s\"");
        contentDispositionBuilder.append("\r\n");
        return contentDispositionBuilder.toString();
    }

    /**
     * Value for the request's Content-Type header, carrying the same boundary that is written into
     * the body.
     */
    public String getContentType() {
        final StringBuilder contentTypeValueBuilder = new StringBuilder(38);
        contentTypeValueBuilder.append("multipart/form-data");
        contentTypeValueBuilder.append(";");
        contentTypeValueBuilder.append(" ");
        contentTypeValueBuilder.append("boundary");
        contentTypeValueBuilder.append("=");
        contentTypeValueBuilder.append(mBoundary);

        return contentTypeValueBuilder.toString();
    }
}
