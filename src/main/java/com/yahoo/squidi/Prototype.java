package com.yahoo.squidi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation denoting that this class shouldn't be cached as a pseudo-singleton,
 * and that it should always be constructed. This won't have any effect on
 * {@link javax.inject.Singleton} types, as those will always be cached.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE, ElementType.METHOD })
public @interface Prototype {
}
