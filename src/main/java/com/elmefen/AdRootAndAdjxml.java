/*
 * Immutable generic pair of a raw adjxml string and the value parsed from it; both fields are
 * final and set only by the constructor, and T fixes the parsed type.
 */
package com.elmefen;

/**
 * Holds the raw adjxml string together with the ad root parsed from it
 */
public class AdRootAndAdjxml<T> {
	
	private final String adjxmlValue;
	private final T adrootValue;
	
	/**
	 * @param adjxmlValue
	 *            raw adjxml string
	 * @param adRoot
	 *            parsed ad root, e.g. an AdRoot
	 */
	public AdRootAndAdjxml(final String adjxmlValue,
			final T adRoot) {
		this.adjxmlValue = adjxmlValue;
		this.adrootValue = adRoot;
	}
	
	/**
	 * @return the raw adjxml string
	 */
	public String getAdjxmlValue() {
		return adjxmlValue;
	}
	
	/**
	 * @return the parsed ad root
	 */
	public T getAdrootValue() {
		return adrootValue;
	}
	
}
