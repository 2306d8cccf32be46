/*
 * Runtime-retained annotation holding a name, a required flag defaulting to true, and an empty
 * string.
 */
package com.elmefen.simpleframework.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Attribute {
	
   String name() default "";  

   boolean required() default true;

   String empty() default "";

}
