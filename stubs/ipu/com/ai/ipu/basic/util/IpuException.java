package com.ai.ipu.basic.util;

/**
 * Stand-in for the IPU basic library's exception, which no registry serves.
 */
public class IpuException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}
}
