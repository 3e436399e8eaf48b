package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the IPU basic library's logger factory, which no registry serves: hands on to SLF4J.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new ILogger() {
			public void debug(String msg) {
				logger.debug(msg);
			}

			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
