/* Stand-in for the Bukkit API's org.bukkit.plugin.PluginLogger: a plug-in's log, printed to standard output with
 * the plug-in's name. */
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
	public PluginLogger(final Plugin context) {
		super(context.getClass().getCanonicalName(), null);
		final String prefix = "[" + context.getDescription().getName() + "] ";
		// Here records at INFO and above are printed to standard output; Bukkit's logger instead
		// prefixes them and passes them to the server's logger.
		setUseParentHandlers(false);
		setLevel(Level.ALL);
		addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel().intValue() < Level.INFO.intValue()) {
					return;
				}
				StringBuilder sb = new StringBuilder(prefix);
				if (record.getLevel() != Level.INFO) {
					sb.append(record.getLevel()).append(": ");
				}
				String message = record.getMessage();
				if (record.getParameters() != null && message != null) {
					message = java.text.MessageFormat.format(message, record.getParameters());
				}
				sb.append(message);
				if (record.getThrown() != null) {
					StringWriter trace = new StringWriter();
					record.getThrown().printStackTrace(new PrintWriter(trace));
					sb.append('\n').append(trace.toString().trim());
				}
				System.out.println(sb);
			}

			@Override
			public void flush() {
				System.out.flush();
			}

			@Override
			public void close() {
			}
		});
	}
}
