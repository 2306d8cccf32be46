/*
 * Runtime-retained annotation with a name, a revision defaulting to 1.0, and a required flag that,
 * unlike the others here, defaults to false.
 */
package com.elmefen.simpleframework.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Version {

   String name() default "";  

   double revision() default 1.0;

   boolean required() default false;

}
