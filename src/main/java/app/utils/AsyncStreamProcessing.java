/*
 * Drains one output stream of a child process on its own thread, so the child never stalls on a
 * full pipe, and writes every line to the log under the given tag, prefixed with the given marker
 * (for example "LOG  " or "ERROR"; a prefix containing "ERROR" or "Error" logs as an error). When
 * cache recording is switched on before start, the lines are also kept, and getCacheString gives
 * them joined by line breaks, waiting briefly for the stream to end first.
 */
package app.utils;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AsyncStreamProcessing extends Thread {

	/**
	 * How long getCacheString waits for the stream to end.
	 */
	private static final long CACHE_WAIT_MILLIS = 2000;

	private final InputStream inputStream;
	private final String prefix;
	private final String logTag;
	private final boolean isError;

	private volatile boolean isRecordingCache = false;
	private final StringBuilder cache = new StringBuilder();

	public AsyncStreamProcessing(InputStream inputStream, String prefix, String logTag) {
		this.inputStream = inputStream;
		this.prefix = prefix == null ? "" : prefix;
		this.logTag = logTag;
		this.isError = this.prefix.toUpperCase().contains("ERROR");
		setDaemon(true);
		setName("Stream " + logTag + " " + this.prefix.trim());
	}

	/**
	 * Switches keeping the read lines on or off; call it before start.
	 */
	public void setRecordingCache(boolean isRecording) {
		this.isRecordingCache = isRecording;
	}

	/**
	 * The lines kept so far. If the stream is still being read, this waits up to two seconds for
	 * it to end.
	 */
	public String getCacheString() {
		if (isAlive() && Thread.currentThread() != this) {
			try {
				join(CACHE_WAIT_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (cache) {
			return cache.toString();
		}
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (isRecordingCache) {
					synchronized (cache) {
						if (cache.length() > 0) {
							cache.append(System.lineSeparator());
						}
						cache.append(line);
					}
				}
				String text = prefix.isEmpty() ? line : prefix + " " + line;
				if (isError) {
					Logger.get().logError(logTag, text);
				} else {
					Logger.get().log(logTag, text);
				}
			}
		} catch (IOException e) {
			Logger.get().logError(logTag, "Stopped reading the process output: " + e.getMessage());
		}
	}
}
