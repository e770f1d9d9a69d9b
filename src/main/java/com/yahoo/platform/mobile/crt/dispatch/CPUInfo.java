package com.yahoo.platform.mobile.crt.dispatch;

/**
 * CPUInfo is used for collecting the CPU information.
 * <p>
 * CPUInfo reads the CPU quantity from the runtime and caches it.
 * <p>
 */
class CPUInfo {

    /**
     * Returns the processor count clamped to 1..4, e.g. 8 cores gives 4; it is read once and then
     * cached.
     */
    public static int getCPUQuantity() {
        if (sCPUQuantity == 0) {
            getCPUInfo();
        }
        return sCPUQuantity;
    }

    private static void getCPUInfo() {
        // assume the CPU of the devices we currently support is no more than 4
        sCPUQuantity = Runtime.getRuntime().availableProcessors();

        // A count of 0 would leave the cache unset and give a core pool of 0, so it is raised to
        // 1.
        if (sCPUQuantity == 0) {
            sCPUQuantity = 1;
        } else if (sCPUQuantity > 4) {
            sCPUQuantity = 4;
        }
    }

    /**
     * the CPU quantity the system currently have
     */
    private static int sCPUQuantity = 0;
}
