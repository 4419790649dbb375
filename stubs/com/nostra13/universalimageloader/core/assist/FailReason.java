// Stand-in for Universal Image Loader's FailReason, written for this project.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {

	public enum FailType {
		IO_ERROR, DECODING_ERROR, OUT_OF_MEMORY, UNKNOWN
	}

	private final FailType type;
	private final Throwable cause;

	public FailReason(FailType type, Throwable cause) {
		this.type = type;
		this.cause = cause;
	}

	public FailType getType() {
		return type;
	}

	/** The error that ended the load; null for a decoding error. */
	public Throwable getCause() {
		return cause;
	}
}
