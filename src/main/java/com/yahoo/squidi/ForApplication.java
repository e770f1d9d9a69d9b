package com.yahoo.squidi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Denotes that an object's constructor, field or method should be injected using the Application context.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface ForApplication {

}
