/*
 * Logs the thread name, id and a dump of the throwable through Tracer, then ends the process with
 * exit status 0 even if building or writing the log fails.
 */
package quamelor.utils;

import java.util.Locale;

import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;

public class PrintUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		try {
			String taceMessage = String.format(Locale.US, "\nFATAL EXCEPTION: %s(%d) \n%s", thread.getName(), thread.getId(), Dumper.dump(ex));
			Tracer.e(taceMessage);
		} catch (Exception e) {
		//nothing to do
		}
		System.exit(0);
	}

}
