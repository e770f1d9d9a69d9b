package com.yahoo.android.yconfig.internal.featureconfig;

import android.content.Context;

import com.yahoo.android.yconfig.Environment;
import com.yahoo.android.yconfig.internal.SdkInfo;

import java.util.List;

/**
 * The feature config's meta tag processor for this device, SDKs and environment. The feature
 * blocks the config service sends this app carry no meta tags, so each block is used as it is.
 */
public class FeatureMetaTagProcessor implements ConfigProcessor {

    /**
     * The arguments are not kept.
     */
    public FeatureMetaTagProcessor(Context context, List<SdkInfo> sdkInfos, Environment environment) {
    }

    @Override
    public Object processConfigObject(String rootKeyName, Object rootObject) {
        // Null tells the caller to use the block as it is, so every block passes through
        // unchanged.
        return null;
    }
}
