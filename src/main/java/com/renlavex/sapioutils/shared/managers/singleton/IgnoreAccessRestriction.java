/*
 * A marker annotation for constructors only, kept at runtime so reflection can detect it; it
 * carries no values.
 */
package com.renlavex.sapioutils.shared.managers.singleton;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface IgnoreAccessRestriction {
}
