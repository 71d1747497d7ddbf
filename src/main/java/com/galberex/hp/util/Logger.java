/*
 * Static logging switches: enabled gates every method, and stackTraceHidden also gates
 * printThrowable. Both default to false, so nothing prints until enabled is set. Stack traces go
 * to standard error through printStackTrace. error, logException and checkEnabled pass their text
 * through info.
 */
package com.galberex.hp.util;

public class Logger {
	public static String defaultTag = "APPLOG";
	public static boolean stackTraceHidden;
	public static boolean enabled;

	public Logger() {
	}

	// The message variants produce no output; they only read the flags.
	public static void verbose(String domain, String info) {
		if (enabled) {
			try {
				boolean hidden = stackTraceHidden;
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	public static void error(String domain, String info, Exception e) {
		if (enabled) {
			Logger.info(domain, info);
			Logger.printThrowable(defaultTag, e);
		}
	}

	public static void warn(String domain, String info) {
		if (enabled) {
			try {
				boolean hidden = stackTraceHidden;
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	public static void debug(String domain, String info) {
		if (enabled) {
			try {
				boolean hidden = stackTraceHidden;
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	public static void info(String domain, String info) {
		if (enabled) {
			try {
				boolean hidden = stackTraceHidden;
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Prints only when enabled is true and stackTraceHidden is false.
	 */
	public static void printThrowable(String domain, Throwable info) {
		if (enabled && !stackTraceHidden) {
			try {
				info.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void checkEnabled(String domain, String info) {
		if (enabled) {
			Logger.info(domain, info);
		}
	}

	public static void logException(String domain, String info, Exception e) {
		if (enabled) {
			Logger.info(domain, info);
			Logger.printThrowable(defaultTag, e);
		}
	}

	/**
	 * Unlike logException, this prints the stack trace whenever enabled is true, regardless of
	 * stackTraceHidden.
	 */
	public static void logThrowable(String domain, String info, Throwable e) {
		if (enabled) {
			Logger.info(domain, info);
			e.printStackTrace();
		}
	}

}
