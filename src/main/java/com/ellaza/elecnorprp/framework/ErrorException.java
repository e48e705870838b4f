/*
 * Checked exception that can be built with or without a message.
 */
package com.ellaza.elecnorprp.framework;

@SuppressWarnings("serial")
public class ErrorException extends Exception {
	public ErrorException() {
	}

	public ErrorException(String mensaje) {
		super(mensaje);
	}
}
