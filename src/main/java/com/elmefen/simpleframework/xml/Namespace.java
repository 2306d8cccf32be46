/*
 * Runtime-retained annotation holding two strings, a reference and a prefix, both empty by
 * default.
 */
package com.elmefen.simpleframework.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Namespace {

   String reference() default "";  

   String prefix() default "";

}
