package com.flurry.android.impl.core.module;

/**
 * Marks a class as a Flurry module that can be linked in with FlurryLinkedModuleRegistration.
 */
public interface IFlurryModule {
}
