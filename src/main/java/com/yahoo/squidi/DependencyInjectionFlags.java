package com.yahoo.squidi;

/**
 * Class representing common flags controlling how injection is performed.
 */
public class DependencyInjectionFlags {

    /**
     * When true, static and final fields are ignored when injecting. True by default.
     */
    static boolean sSkipStaticAndFinal = true;

    /**
     * When true, skips all method injection.  False by default.
     */
    static boolean sSkipMethodInjection = false;

    /**
     * When true, qualifier annotations are ignored when injecting. False by default.
     */
    static boolean sSkipQualifiers = false;

    /**
     * List of prefixes to include when doing injection. When null, it is assumed all packages,
     * other than commonly excluded packages (java., android., etc.) are included. By default,
     * this is null. If you specify prefixes for your application, it is recommended to do so
     * during application init
     */
    static String[] sApplicationPackagePrefixes = null;

}
