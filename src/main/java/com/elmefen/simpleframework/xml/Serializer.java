/*
 * Declares read, validate and write operations, each overloaded on its source or target. A source
 * is an InputNode from the Simple XML stream package, a String, File, InputStream or Reader. Reads
 * take either a Class bounded by the result type T or a T value, and every read and validate
 * overload also has a variant with an extra boolean strict flag. Every method declares throws
 * Exception, so callers must handle failures of any kind.
 */
package com.elmefen.simpleframework.xml;

import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public interface Serializer {

   <T> T read(Class<? extends T> type, InputNode source) throws Exception;

   <T> T read(Class<? extends T> type, String source) throws Exception;

   <T> T read(Class<? extends T> type, File source) throws Exception;

   <T> T read(Class<? extends T> type, InputStream source) throws Exception;

   <T> T read(Class<? extends T> type, Reader source) throws Exception;

   <T> T read(Class<? extends T> type, InputNode source, boolean strict) throws Exception;

   <T> T read(Class<? extends T> type, String source, boolean strict) throws Exception;

   <T> T read(Class<? extends T> type, File source, boolean strict) throws Exception;

   <T> T read(Class<? extends T> type, InputStream source, boolean strict) throws Exception;

   <T> T read(Class<? extends T> type, Reader source, boolean strict) throws Exception;

   <T> T read(T value, InputNode source) throws Exception;

   <T> T read(T value, String source) throws Exception;

   <T> T read(T value, File source) throws Exception;

   <T> T read(T value, InputStream source) throws Exception;

   <T> T read(T value, Reader source) throws Exception;

   <T> T read(T value, InputNode source, boolean strict) throws Exception;

   <T> T read(T value, String source, boolean strict) throws Exception;

   <T> T read(T value, File source, boolean strict) throws Exception;

   <T> T read(T value, InputStream source, boolean strict) throws Exception;

   <T> T read(T value, Reader source, boolean strict) throws Exception;

   /**
    * Validate overloads return a boolean and mirror the Class-based reads, taking the same five
    * source kinds.
    */
   boolean validate(Class type, InputNode source) throws Exception;

   boolean validate(Class type, String source) throws Exception;

   boolean validate(Class type, File source) throws Exception;

   boolean validate(Class type, InputStream source) throws Exception;

   boolean validate(Class type, Reader source) throws Exception;

   /**
    * The same five sources repeat from here with the strict flag added.
    */
   boolean validate(Class type, InputNode source, boolean strict) throws Exception;

   boolean validate(Class type, String source, boolean strict) throws Exception;

   boolean validate(Class type, File source, boolean strict) throws Exception;

   boolean validate(Class type, InputStream source, boolean strict) throws Exception;

   boolean validate(Class type, Reader source, boolean strict) throws Exception;

   /**
    * Write overloads take the object and a destination: an OutputNode, OutputStream, Writer or
    * File. None of them takes a String, and none has a strict variant.
    */
   void write(Object source, OutputNode root) throws Exception;

   void write(Object source, OutputStream root) throws Exception;

   void write(Object source, Writer root) throws Exception;

   void write(Object source, File root) throws Exception;
}
