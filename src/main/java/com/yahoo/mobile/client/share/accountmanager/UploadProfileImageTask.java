package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.model.UploadProfileImageResponse;
import com.yahoo.mobile.client.share.network.HttpConnException;
import com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartEntity;
import com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartFormField;
import com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartFormFileField;
import com.yahoo.mobile.client.share.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Task for uploading a profile image for the given account.
 *
 */
public class UploadProfileImageTask extends AsyncTask<IUpdateProfileImageListener, Void, UploadProfileImageResponse>{
    
    /**
     * Must agree with getImageType() and the ".jpg" in getFileName(), which are hardcoded to JPEG.
     */
    private static Bitmap.CompressFormat sDefaultEncoding = Bitmap.CompressFormat.JPEG;
    
    private final Bitmap mBitmap;
    private final IAccount mAccount;
    private final AccountNetworkAPI mNetworkApi;
    private final Context mContext;

    private int mImageHeight;
    private int mImageWidth;
    
    private String mErrorMessage;
    private int mErrorCode;
    
    private boolean mShouldRetry;

    private IUpdateProfileImageListener mListener;
    
    /**
     * Creates a new task for uploading a profile image.
     * 
     * @param context Used for translating error codes.
     * @param account The account whose profile image is uploaded.
     * @param bitmap Bitmap that will be resized if needed and then uploaded
     * @param networkApi The NetworkAPI instance for making HTTP calls.
     */
    public UploadProfileImageTask(final Context context, final IAccount account,
            final Bitmap bitmap, final AccountNetworkAPI networkApi) {
        mContext = context;
        mAccount = account;
        mNetworkApi = networkApi;
        mBitmap = bitmap;
    }
    
    /**
     * Returns the profile image upload endpoint for the account.
     * 
     * @return The profile image upload endpoint for the account.
     */
    protected String buildRequestUrl() throws IllegalArgumentException {

        final String guid = mAccount.getGUID();
        if (Util.isEmpty(guid)) {
            throw new IllegalArgumentException("Missing guid");
        }

        final Uri.Builder builder = new Uri.Builder().scheme("https").
                encodedAuthority("ws.progrss.yahoo.com").
                appendEncodedPath(String.format("progrss/v1/user/%1s/profile", guid)).
                appendPath("imagepool").
                appendQueryParameter("format", "json").
                appendQueryParameter("defaultSel", "1");

        return builder.toString();
    }

    /**
     * Opens an {@link ImageStream} from which the provided Bitmap can be consumed.
     */
    protected static ImageStream openImageStream(final Bitmap bitmap) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100. The returned stream size is the byte count sent as the upload part length.
        if (!bitmap.compress(sDefaultEncoding, 100, baos)) {
            throw new IOException("Unable to compress bitmap");
        }
        byte[] byteArray = baos.toByteArray();

        return new ImageStream(
                new ByteArrayInputStream(byteArray),
                byteArray.length);
    }

    /**
     * Closes the provided {@link ImageStream}
     *
     * @param imageStream The {@link ImageStream} returned by a previous call to
     *          {@link #openImageStream(android.graphics.Bitmap)}
     */
    protected static void closeImageStream(final ImageStream imageStream) {
        if (imageStream == null || imageStream.mInputStream == null) {
            return;
        }

        try {
            imageStream.mInputStream.close();
        } catch (IOException e) {
            // ok to eat this error
        }
    }

    /**
     * Returns the image MIME type of the default encoding
     */
    private String getImageType() {
        return "image/jpeg";
    }

    /**
     * Generates a filename based on current milliseconds and the encoding
     */
    private static String getFileName() {
        return "avatar_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Derives the sample size from the provided {@link BitmapFactory.Options} and desired
     * dimensions
     *
     * @param options The {@link BitmapFactory.Options} to retrieve orig. dimensions from
     * @param reqWidth The desired final width
     * @param reqHeight The desired final height
     * @return The sample size
     */
    protected static int calculateInSampleSize(
            final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles while the halved dimensions still reach the target, so the result is a power
            // of two. For example, 1600x1200 toward 192x192: half is 800x600, and sizes 1, 2 and 4
            // pass, so the result is 8, giving 200x150.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Resizes the image to pass validation requirements. 16x16 <= w x h <= 383x383
     */
    protected Bitmap resizeBitmapIfNeeded(final Bitmap bitmap) {
        Bitmap finalBitmap = bitmap;
        ImageStream imageStream = null;
        try {
            imageStream = openImageStream(bitmap);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode reads dimensions without allocating pixels. It consumes the
            // stream, hence the reset before the real decode.
            BitmapFactory.decodeStream(imageStream.mInputStream, null, options);
            mImageWidth = options.outWidth;
            mImageHeight = options.outHeight;
            if (needsResize(imageStream.mSize, mImageWidth, mImageHeight)) {
                // ByteArrayInputStream.reset() returns to the start because no mark was set.
                imageStream.mInputStream.reset();
                options.inSampleSize = calculateInSampleSize(options, 192, 192); // target size = about half the max allowed
                options.inJustDecodeBounds = false;
                finalBitmap = BitmapFactory.decodeStream(imageStream.mInputStream, null, options);
                // After decoding with a sample size, outWidth and outHeight are the sampled
                // dimensions. These are what the crop specification later uses.
                mImageWidth = options.outWidth;
                mImageHeight = options.outHeight;
            }
        } catch (IOException e)
        {
            // ignored
        } finally
        {
            closeImageStream(imageStream);
        }
        return finalBitmap;
    }

    /**
     * Validates if a bitmap's dimensions exceed the dimension requirements. 16x16 <= w x h <= 383x383
     *
     * @param sizeBytes The image size in bytes
     * @param widthPx The width in pixels
     * @param heightPx The height in pixels
     * @return True if the dimensions are invalid
     */
    protected boolean needsResize(final int sizeBytes, final int widthPx, final int heightPx) {
        // Any size over 3,000,000 bytes forces a resize even when the dimensions are in range.
        return sizeBytes > 3000000 || widthPx < 16 || widthPx > 383 || heightPx < 16 || heightPx > 383;
    }

    /**
     * Synthesizes {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartEntity} from the provided image
     *
     * @param imageStream Consumable image stream
     * @return Multipart entity ready for POST'ing
     * @throws IOException
     */
    private MultiPartEntity buildMultiPartyEntity(final ImageStream imageStream) throws IOException {
        MultiPartFormFileField imageField = new MultiPartFormFileField("image_file", getFileName(),
                                                                       imageStream.mInputStream, imageStream.mSize, getImageType());
        final MultiPartFormField imagePostBody = new MultiPartFormField("image_post_body",
                                                                         getCropSpecification(mImageWidth, mImageHeight));

        List<MultiPartFormField> params = new ArrayList<MultiPartFormField>();
        params.add(imageField);
        params.add(imagePostBody);

        return new MultiPartEntity(null, params);
    }

    /**
     * Determines crop coordinates required for pass validation. A square with the dimension
     * of min(width, height) will cropped from the center of the image.
     *
     * @param widthPx The target width
     * @param heightPx The target height
     * @return A JSON blob containing the crop x, y, width, and height, as defined by the service
     */
    protected static String getCropSpecification(final int widthPx, final int heightPx) {
        // A centered square with side min(w, h). For example, 200x150 gives dim 150, cropx 25,
        // cropy 0.
        int dim = (widthPx < heightPx) ? widthPx : heightPx;
        final int xPos = (widthPx - dim) / 2;
        final int yPos = (heightPx - dim) / 2;

        return String.format("{\"cropx\":%s,\"cropy\":%s,\"cropw\":%s,\"croph\":%s}",
                xPos, yPos, dim, dim);
    }

    /**
     * Like all great {@link android.os.AsyncTask}s, this one performs non-UI work off the
     * UI thread.
     *
     * Please note: Retrying happens at this layer and not at {@link AccountNetworkAPI} b/c
     * cookie header needs to be updated.
     */
    @Override
    protected UploadProfileImageResponse doInBackground(IUpdateProfileImageListener... params) {
        // Only the first listener is used. Calling with no listeners throws an
        // ArrayIndexOutOfBoundsException.
        mListener = params[0];
        mShouldRetry = false;
        Bitmap bitmap = resizeBitmapIfNeeded(mBitmap);
        UploadProfileImageResponse response;
        String jsonResponse;
        // Each attempt reopens the image stream, because the previous one was consumed and closed.
        do {
            jsonResponse = postUploadRequest(bitmap);
        } while(mShouldRetry);
        response = parseJsonResponse(jsonResponse);
        return response;
    }
    
    private String postUploadRequest(final Bitmap bitmap) {
        String jsonResponse = "";
        ImageStream imageStream = null;
        try {
            imageStream = openImageStream(bitmap);
            jsonResponse = buildAndPostHttpRequest(imageStream);
            mShouldRetry = false;
        } catch (HttpConnException e) {
            mErrorCode = AccountErrors.codeForServerError(e.getRespCode(), e.getErrorType());
            mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
            // Only error type 7 triggers a single cookie refresh and retry. The !mShouldRetry
            // check stops a second retry, so a refresh that succeeds can't loop forever.
            if(e.getErrorType() == 7 && !mShouldRetry) {
                // Refresh cookies and retry the upload request right away.
                mShouldRetry = mAccount.refreshCookies();
            } else {
                mShouldRetry = false;
            }
        } catch (IOException e) {
            // IOException clears mShouldRetry, so no further attempt is made and the loop ends.
            mShouldRetry = false;
            mErrorCode = 2200;
            mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
        } catch (IllegalArgumentException e) {
            mShouldRetry = false;
            mErrorCode = 2201;
            mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
        } finally {
            closeImageStream(imageStream);
        }
        // Returns "" on failure, which parseJsonResponse treats as no response. The error code set
        // here then reaches onFailure.
        return jsonResponse;
    }

    /**
     * Parses the JSON response, returning null if a JSONException is thrown
     *
     * @param jsonResponse Response from network
     * @return Service response, or null
     */
    private UploadProfileImageResponse parseJsonResponse(final String jsonResponse) {
        UploadProfileImageResponse response = null;
        if(!Util.isEmpty(jsonResponse)) {
            try {
                response = new UploadProfileImageResponse(jsonResponse);
            } catch (JSONException e) {
                mErrorCode = 2200;
                mErrorMessage = AccountErrors.getMessage(mContext, mErrorCode);
            }
        }
        return response;
    }

    /**
     * Synthesizes a new {@link com.yahoo.mobile.client.share.network.MultiPartRequest.MultiPartEntity} from the provided image stream
     * and posts it to the server.
     *
     * @param imageStream An {@link ImageStream} bundle
     * @return Server response
     * @throws IOException
     * @throws IllegalArgumentException
     */
    private String buildAndPostHttpRequest(final ImageStream imageStream) throws IOException,
            IllegalArgumentException {
        MultiPartEntity entity = buildMultiPartyEntity(imageStream);

        final String url = buildRequestUrl();
        final String cookieAuthHeaderValue = mAccount.buildCookiesHeader(
                Uri.parse(url));
        // The multipart boundary in Content-Type must match the entity's boundary. The cookie
        // header is rebuilt on every attempt so that refreshed cookies are sent.
        final String headers[] = new String[] {"Content-Type", "multipart/form-data; boundary=" + entity.getBoundary(),
                "Cookie", cookieAuthHeaderValue};

        // The URL is rebuilt here rather than reusing url, but the result is the same while the
        // GUID is unchanged.
        return mNetworkApi.postMultiPartRequest(buildRequestUrl(), headers, entity);
    }

    @Override
    protected void onPostExecute(final UploadProfileImageResponse uploadResponse) {
        // Success requires a parsed response with a non-empty image URL. Anything else reports the
        // last recorded error code.
        if(uploadResponse != null) {
            String imageUrl = uploadResponse.getImageUrl();
            if(!Util.isEmpty(imageUrl)) {
                if(mListener != null) {
                    mListener.onSuccess(imageUrl);
                }
                return;
            }
        }
        if(mListener != null) {
            mListener.onFailure(mErrorCode, mErrorMessage);
        }
    }

    /**
     * Bundle containing InputStream and size variables. Useful if one needs to consume the images
     * InputStream without knowing the image size.
     */
    protected static class ImageStream {
        protected InputStream mInputStream;
        protected int mSize;

        protected ImageStream(final InputStream is, final int size) {
            this.mInputStream = is;
            this.mSize = size;
        }
    }

}
