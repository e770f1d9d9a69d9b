/*
 * Classifies the host device as a watch or an ordinary app from the UI mode in the context's
 * configuration; getContainerType returns only WATCH or APP, never the other enum values.
 */
package com.yahoo.mobile.client.android.snoopy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class YSNContainer {
    private Context mContext;

    public enum ContainerType {
        APP("app"), WATCH("watch"), NOTIFICATION("notification"), TV("tv"), UNKNOWN("unknown");

        private String mContainerType;

        ContainerType(String containerType) {
            mContainerType = containerType;
        }

        @Override
        public String toString() {
            return mContainerType;
        }
    }

    public YSNContainer(Context context) {
        mContext = context;
    }

    public ContainerType getContainerType() {
        return isWatch() ? ContainerType.WATCH : ContainerType.APP;
    }

    private boolean isWatch() {
        boolean isWatch = false;
        // Android wear support is only on SDK version 20+
        if (Build.VERSION.SDK_INT >= 20) {
            Configuration configuration = mContext.getResources().getConfiguration();
            // The mask isolates the device-type bits from the other uiMode bits, such as night
            // mode, before comparing.
            if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH) {
                isWatch = true;
            }
        }
        return isWatch;
    }
}
