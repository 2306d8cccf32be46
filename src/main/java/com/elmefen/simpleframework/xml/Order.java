/*
 * Runtime-retained annotation holding two string arrays, elements and attributes, both empty
 * unless given.
 */
package com.elmefen.simpleframework.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Order {

   String[] elements() default {};

   String[] attributes() default {};
   
}
