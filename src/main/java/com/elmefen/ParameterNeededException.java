/*
 * A checked exception with no message or fields of its own; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
package com.elmefen;

/**
 * Thrown by the parameterless update() of a handler that needs a context and an id.
 */
public class ParameterNeededException extends Exception {
	private static final long serialVersionUID = 1L;
}
