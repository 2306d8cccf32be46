/*
 * Runtime-retained annotation pairing a Simple XML DefaultType, FIELD unless given, with a
 * required flag defaulting to true.
 */
package com.elmefen.simpleframework.xml;

import org.simpleframework.xml.DefaultType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Default {

   DefaultType value() default DefaultType.FIELD;  

   boolean required() default true;

}
