package com.flurry.android.impl.core.module;

import android.os.Build;

/**
 * Data for a compile-time based linked module.
 */
public final class FlurryLinkedModuleRegistration {
    private final Class<? extends IFlurryModule> fClazz;
    private final int                            fSystemSDKMinVersion;

    /**
     * Create data used to reference a ModuleRegistration.
     *
     * @param clazz The Class that is to be loaded.
     * @param systemSDKMinVersion The minimum allowed system sdk for this module.
     */
    public FlurryLinkedModuleRegistration(Class<? extends IFlurryModule> clazz,
            int systemSDKMinVersion) {
        // Null is accepted here, and canUseModule reports such a registration as unusable.
        fClazz = clazz;
        fSystemSDKMinVersion = systemSDKMinVersion;
    }

    /**
     * @return The Class that was used to construct this registration data.
     */
    public Class<? extends IFlurryModule> getModuleClass() {
        return fClazz;
    }

    /**
     * @return the minimum android sdk version that is required for this module.
     */
    public int getSystemSDKMinVersion() {
        return fSystemSDKMinVersion;
    }

    /**
     * Returns true if a module class is present and the system sdk is at least the required
     * minimum version.
     *
     * @return true if the module can be used.
     */
    public boolean canUseModule() {
        // A null class means the module is not linked in. The minimum is compared against the
        // running device's API level, so a minimum of 21 rejects a device on 19.
        return fClazz != null && Build.VERSION.SDK_INT >= fSystemSDKMinVersion;
    }
}
