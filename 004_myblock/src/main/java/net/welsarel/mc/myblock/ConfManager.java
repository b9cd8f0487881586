/*
 * Loads the plugin's settings from myblock.properties in the given directory into the public data
 * map. It then fills in any missing key with a default and resets any entry that fails to parse,
 * so all five keys are present once construction finishes. The result is written back to the same
 * file. Failures to read or write are logged as warnings, not thrown, so a failed load continues
 * with whatever was read plus the defaults.
 */
package net.welsarel.mc.myblock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class ConfManager {
	
	/**
	 * Splits the ID lists on any non-digit character, so "1, 2;3" yields "1", "", "2", "3"; the
	 * empty pieces are skipped during validation.
	 */
	public static final Pattern NOT_DIGIT = Pattern.compile("\\D"); //$NON-NLS-1$
	
	public final Properties data = new Properties();
	
	public ConfManager(String confdir) {
		File file = new File(confdir, "myblock.properties"); //$NON-NLS-1$
		
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)){
				data.load(in);
			} catch (IOException ioe) {
				MyBlock.logger.log(Level.WARNING, "MyBlock was unable to load its .properties file, using defaults"); //$NON-NLS-1$
			}
		}
		
		// Fill in defaults for missing entries and reset invalid ones
		
		if (data.getProperty("protection-erasure") == null ) { //$NON-NLS-1$
			data.setProperty("protection-erasure", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (data.getProperty("protect-natural-breaks") == null) { //$NON-NLS-1$
			data.setProperty("protect-natural-breaks", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (data.getProperty("search-radius") == null) { //$NON-NLS-1$
			data.setProperty("search-radius", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			try {
				// Parsed only to check it; the stored string is kept as written, so "2" stays "2".
				Double.parseDouble(data.getProperty("search-radius")); //$NON-NLS-1$
			} catch (NumberFormatException nfe) {
				MyBlock.logger.log(Level.WARNING, "The search radius was reset to 1.0 because the custom entry was not a valid number"); //$NON-NLS-1$
				data.setProperty("search-radius", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if (data.getProperty("no-protect-break") == null) { //$NON-NLS-1$
			data.setProperty("no-protect-break", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Every piece is a run of digits or empty, so parseInt fails only on overflow, e.g.
			// "99999999999" exceeds int range and clears the whole list.
			final String[] vals = NOT_DIGIT.split(data.getProperty("no-protect-break")); //$NON-NLS-1$
			try {
				for (String val : vals) {
					if (!val.isEmpty()) Integer.parseInt(val);
				}
			} catch (NumberFormatException nfe) {
				MyBlock.logger.log(Level.WARNING, "The no-protect-break list was reset because the custom list contained an invalid entry"); //$NON-NLS-1$
				data.setProperty("no-protect-break", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if (data.getProperty("no-protect-place") == null) { //$NON-NLS-1$
			data.setProperty("no-protect-place", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			final String[] vals = NOT_DIGIT.split(data.getProperty("no-protect-place")); //$NON-NLS-1$
			try {
				for (String val : vals) {
					if (!val.isEmpty()) Integer.parseInt(val);
				}
			} catch (NumberFormatException nfe) {
				MyBlock.logger.log(Level.WARNING, "The no-protect-place list was reset because the custom list contained an invalid entry"); //$NON-NLS-1$
				data.setProperty("no-protect-place", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		// Runs on every construction, creating the file if it was absent.
		try (FileOutputStream out = new FileOutputStream(file)) {
			data.store(out, "MyBlock properties"); //$NON-NLS-1$
		} catch (IOException ioe) {
			MyBlock.logger.log(Level.WARNING, "MyBlock was unable to save its .properties file"); //$NON-NLS-1$
		}
	}
}
