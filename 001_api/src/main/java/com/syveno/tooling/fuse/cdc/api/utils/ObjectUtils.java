package com.syveno.tooling.fuse.cdc.api.utils;

import java.util.List;

/**
 * Small set of utility methods around validating primitive object properties.
 * 
 * 
 */
public class ObjectUtils {

	/**
	 * Prevent instantiation.
	 */
	private ObjectUtils() {

	}

	/**
	 * Returns <code>true</code> if the String is empty or <code>null</code>.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isStringEmpty(String value) {
		// Whitespace-only strings count as non-empty.
		return value == null || value.equals("");
	}

	/**
	 * Returns <code>true</code> if the String is neither empty nor <code>null</code>.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isStringNotEmpty(String value) {
		// Because null counts as empty, a true result means the value can be dereferenced.
		return !isStringEmpty(value);
	}

	/**
	 * Returns <code>true</code> if the Array does not containt any values.
	 * 
	 * @param values
	 * @return
	 */
	public static boolean isArrayEmpty(Object[] values) {
		// A null array counts as empty. An array of null elements does not.
		return values == null || values.length <= 0;
	}

	/**
	 * Returns <code>true</code> if the Array does contain values.
	 * 
	 * @param values
	 * @return
	 */
	public static boolean isArrayNotEmpty(Object[] values) {
		return !isArrayEmpty(values);
	}

	/**
	 * Returns <code>true</code> if the List does not containt any values.
	 * 
	 * @param list
	 * @return
	 */
	public static boolean isListEmpty(List<?> list) {
		// A null list counts as empty. A list holding only null elements does not.
		return list == null || list.size() <= 0;
	}

	/**
	 * Returns <code>true</code> if the List does contain any values.
	 * 
	 * @param list
	 * @return
	 */
	public static boolean isListNotEmpty(List<?> list) {
		return !isListEmpty(list);
	}
}
