/*
 * Runs a profile-picture pick as a chain of activity results. showImageChooserDialog stores the
 * listener and offers the camera or the gallery. start launches the chosen intent, or reports
 * failure when no app handles it. The host forwards its results to onActivityResult, which either
 * sends a gallery pick on to the crop screen or reads, shrinks and reports the picture. mListener
 * is shared by the dialog callbacks and the result handling, so showImageChooserDialog must run
 * before results arrive; until then results are ignored, and cleanUp dismisses the dialog when the
 * host is destroyed.
 */
package com.yahoo.mobile.client.share.account.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.yahoo.mobile.client.android.libs.account.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a new profile picture: a chooser offers the camera (request 923) or the
 * gallery (924); a gallery pick goes through the system crop screen (925) when there is one. The
 * host activity hands its results for these requests to {@link #onActivityResult}.
 */
public class UserAvatarEditor {

    private static final String TAG = "UserAvatarEditor";
    /**
     * These codes tell the host's results apart, but only REQUEST_GALLERY is checked by value;
     * camera and crop results both fall through to reading the picture.
     */
    private static final int REQUEST_CAMERA = 923;
    private static final int REQUEST_GALLERY = 924;
    private static final int REQUEST_CROP = 925;
    /** Longest side of the picture handed on */
    private static final int MAX_SIZE = 383;

    /** The outcome of a pick */
    public interface Listener {
        void onProfileImageUpdateSuccess(Bitmap profileImage);

        void onProfileImageUpdateFailure();

        void onProfileImageUpdateCancelled();

        void onProfileImageUpdateStarted();
    }

    private final Activity mActivity;
    /**
     * Set by showImageChooserDialog and read by every later callback; it stays null until then.
     */
    private Listener mListener;
    /**
     * Kept only so cleanUp can dismiss it.
     */
    private AlertDialog mChooser;

    public UserAvatarEditor(Activity activity) {
        mActivity = activity;
    }

    public void showImageChooserDialog(Listener listener) {
        mListener = listener;
        String[] choices = {mActivity.getString(R.string.account_take_photo), mActivity.getString(R.string.account_choose_photo)};
        mChooser = new AlertDialog.Builder(mActivity)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the take-photo entry, following the order of the choices array
                        // above.
                        if (which == 0) {
                            start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        } else {
                            start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog without picking counts as a cancel.
                        mListener.onProfileImageUpdateCancelled();
                    }
                })
                .create();
        mChooser.show();
    }

    private void start(Intent intent, int requestCode) {
        // resolveActivity is null when no installed app handles the intent, and starting it then
        // would throw ActivityNotFoundException, so failure is reported instead.
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            mListener.onProfileImageUpdateFailure();
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mListener == null) {
            return;
        }
        // Any result other than RESULT_OK reports a cancel, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            mListener.onProfileImageUpdateCancelled();
            return;
        }
        // A gallery pick is sent to the crop screen, square and MAX_SIZE on each side, with
        // return-data asking for the bitmap inline. Its result comes back as REQUEST_CROP and
        // falls through below. The read-permission flag lets the crop app open the picked content
        // uri.
        if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(data.getData(), "image/*")
                    .putExtra("crop", "true").putExtra("aspectX", 1).putExtra("aspectY", 1)
                    .putExtra("outputX", MAX_SIZE).putExtra("outputY", MAX_SIZE).putExtra("return-data", true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no crop app, the picked uri itself is read below.
            if (crop.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivityForResult(crop, REQUEST_CROP);
                return;
            }
        }
        // Started is reported before the picture is read, so the listener sees it for camera, crop
        // and uncropped gallery results alike.
        mListener.onProfileImageUpdateStarted();
        Bitmap bitmap = data == null ? null : readBitmap(data);
        if (bitmap == null) {
            mListener.onProfileImageUpdateFailure();
        } else {
            mListener.onProfileImageUpdateSuccess(scale(bitmap));
        }
    }

    /** The picture returned in the "data" extra, or else the one at the result's address */
    private Bitmap readBitmap(Intent data) {
        // Camera results and crop results with return-data carry the bitmap in the "data" extra,
        // which is used ahead of the uri.
        Object extra = data.getExtras() == null ? null : data.getExtras().get("data");
        if (extra instanceof Bitmap) {
            return (Bitmap) extra;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = mActivity.getContentResolver().openInputStream(uri);
            // decodeStream yields null for content it cannot decode, and the caller reports that
            // as failure.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the picture", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    // A close error is swallowed because the bitmap has already been decoded.
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static Bitmap scale(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= MAX_SIZE) {
            return bitmap;
        }
        // Example: for 766x200 the factor is 383/766 = 0.5, giving 383x100. The max(1, ...) keeps
        // a very thin side from rounding down to zero.
        float factor = (float) MAX_SIZE / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }

    /** Dismisses the chooser; called when the host goes away */
    public void cleanUp() {
        if (mChooser != null && mChooser.isShowing()) {
            mChooser.dismiss();
        }
        // Cleared so that a later cleanUp does nothing.
        mChooser = null;
    }
}
