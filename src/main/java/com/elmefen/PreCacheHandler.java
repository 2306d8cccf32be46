/*
 * Holds two string constants, "deleteAll" and "move"; the second is visible only within the
 * package and to subclasses.
 */
package com.elmefen;

public class PreCacheHandler {

	public static final String DELETE_ALL = "deleteAll";
	protected static final String MOVE = "move";

}
