package com.ai.ipu.basic.log;

/**
 * Stand-in for the IPU basic library's logger, which no registry serves: only the members this
 * project calls.
 */
public interface ILogger {

	void debug(String msg);

	void error(String msg, Throwable t);
}
