package com.zentelio.litelegacy.cocovaults5.codec;

/**
 * Stored items exist but cannot be interpreted.
 */
public final class DamagedDataException extends Exception {

	/**
	 * Decoding throws this instead of returning an empty array, so damaged data is distinguishable
	 * from none.
	 */
	public DamagedDataException(final String message) {
		super(message);
	}

	public DamagedDataException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
