/*
 * Attaches to the java.util.logging logger named ToolLogServer when constructed and detaches on
 * close, so try-with-resources marks the span of capture.
 */
package com.daldaria.common.tool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the messages that ToolLogServer logs, until it is closed. */
public class LogCapture extends Handler implements AutoCloseable {

	/**
	 * Copy-on-write, so the test thread can read the list while server threads add to it.
	 */
	public final List<String> messages = new CopyOnWriteArrayList<>();

	public LogCapture() {
		Logger.getLogger("ToolLogServer").addHandler(this);
	}

	@Override
	public void publish(LogRecord r) {
		messages.add(r.getMessage());
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		Logger.getLogger("ToolLogServer").removeHandler(this);
	}
}
