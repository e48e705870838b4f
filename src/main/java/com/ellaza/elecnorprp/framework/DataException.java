/*
 * Checked exception type that declares no members of its own.
 */
package com.ellaza.elecnorprp.framework;

@SuppressWarnings("serial")
public class DataException extends Exception {
}
