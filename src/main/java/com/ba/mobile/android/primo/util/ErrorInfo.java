/*
 * Holds a code and description pair that is set once in the constructor. getMessage exposes only
 * the description, and the code is never read here.
 */
package com.ba.mobile.android.primo.util;

/**
 * An error code with its description, carried by ServiceException.
 */
public class ErrorInfo {

	private int errorCode;
	private String errorDescription;

	public ErrorInfo(int errorCode, String errorDescription) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	public String getMessage() {
		return errorDescription;
	}
}
