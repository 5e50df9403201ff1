/*
 * Times a block of code and logs the elapsed milliseconds when closed, for use in
 * try-with-resources; the clock starts at construction.
 */
package de.lanritro.jaas.login;

import de.lanritro.integration.logging.LogLevels;
import de.lanritro.jaas.X4PortalLoginModule;

import org.slf4j.Logger;

public class Tracker implements AutoCloseable
{
	private static final Object[] EMPTY = new Object[0];

	private static final Logger logger = X4PortalLoginModule.LOGGER;
	private String level;
	private Object params[];
	private String format;
	private final long start = System.currentTimeMillis();

	public Tracker(String level, String format, Object ... params)
	{
		this.level = level;
		this.format = format;
		if (params == null) {
			this.params = EMPTY;
		} else {
			this.params = params;
		}
	}
	
	public static Tracker debug(String format, Object ... params)
	{
		return new Tracker("debug", format, params);
	}
	
	public static Tracker info(String format, Object ... params)
	{
		return new Tracker("info", format, params);
	}
	
	@Override
	public void close()
	{
		// The elapsed time becomes the first format argument and caller parameters shift up by
		// one, so formats use %1$d for the time; at 42 ms, "took %1$d ms." gives "took 42 ms.".
		final Object formatArgs[] = new Object[params.length+1];
		System.arraycopy(params, 0, formatArgs, 1, params.length);
		formatArgs[0] = System.currentTimeMillis()-start;
		
		String logmessage = String.format(format, formatArgs);
		LogLevels.INSTANCE.logInLevel(logger, level, logmessage, params);
	}
}
