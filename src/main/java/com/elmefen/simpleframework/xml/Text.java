/*
 * Runtime-retained annotation with a data flag defaulting to false, a required flag defaulting to
 * true, and an empty string.
 */
package com.elmefen.simpleframework.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Text  {

   boolean data() default false;

   boolean required() default true;

   String empty() default "";
}
