/*
 * Exception carrying a caller-supplied message unchanged.
 */
package com.daltevo.readers;

import com.daltevo.common.LocalizedIoException;

public class NotFoundException extends LocalizedIoException {

	public NotFoundException(String message) {
		super(message);
	}
}
