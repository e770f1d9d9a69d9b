package com.yahoo.mobile.client.share.account.util;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccountImageLoaderListener;
import com.yahoo.mobile.client.share.util.Util;

/**
 * Notification helpers of the account library.
 */
public final class UIUtils {

    /** The tag of the account notifications; their id is the yid's hash */
    private static final String NOTIFICATION_TAG = "account_auth_notification_tag";

    private UIUtils() {
    }

    /** 1 when the app may show notifications, else 0 */
    public static int getNotificationEnableStatus(Context context) {
        // Reflects whether the user has turned off this app's notifications.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
    }

    /** The app's icon, or the platform's info icon when the app has none */
    public static int getNotificationIconResourceId(Context context) {
        int icon = context.getApplicationInfo().icon;
        // An icon id of 0 means the app sets none, and a notification needs a small icon.
        return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
    }

    /**
     * Posts the notification under the account tag and the id; with an image address the
     * account's picture is loaded first and shown as the large icon.
     */
    public static void showNotification(final Context context, final int id, String imageUri,
            final NotificationCompat.Builder builder) {
        // With no image address the notification is posted at once, without a large icon.
        if (Util.isEmpty(imageUri)) {
            notify(context, id, builder);
            return;
        }
        AccountManager.getInstance(context).getImageLoader().loadImage(imageUri, new IAccountImageLoaderListener() {
            @Override
            public void complete(Bitmap bitmap) {
                // A failed image load still posts the notification, just without the picture.
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
                UIUtils.notify(context, id, builder);
            }
        });
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id together identify the notification, so posting again with both replaces
        // it.
        manager.notify(NOTIFICATION_TAG, id, builder.build());
    }
}
