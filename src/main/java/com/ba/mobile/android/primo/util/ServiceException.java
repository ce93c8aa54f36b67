/*
 * A checked exception that carries an ErrorInfo; every constructor leads to the (ErrorInfo,
 * Exception) one, which takes its message from error.getMessage(), so error must not be null.
 */
package com.ba.mobile.android.primo.util;

public class ServiceException extends Exception {

	ErrorInfo error;

	public ServiceException(ErrorInfo error) {
		this(error, null);
	}

	public ServiceException(int errorCode, String errorDescription) {
		this(new ErrorInfo(errorCode, errorDescription));
	}

	public ServiceException(ErrorInfo error, Exception inner) {
		super(error.getMessage(), inner);
		this.error = error;
	}

	public ServiceException(int errorCode, String errorDescription, Exception inner) {
		this(new ErrorInfo(errorCode, errorDescription), inner);
	}
	
	public ErrorInfo getError() {
		return error;
	}
}
