/*
 * Runs the herelo tool from DCVIEWER_HOME on a file, either dumping all attributes (-d) or reading
 * one (-v), and turns its standard output into Properties. Failure of the whole run yields null,
 * while an empty result means no values were parsed.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Helper class to run the herelo command
 */
public class Herelo {

	private static Process runHerelo(String file, String attribute) throws IOException {
		// A null attribute selects dump mode, and the command line then has three entries instead
		// of four.
		boolean dump = (attribute == null);
		String cmdLine[] = new String[dump ? 3 : 4];

		cmdLine[0] = IMEnvBase.getEnv("DCVIEWER_HOME") + "/herelo";
		cmdLine[1] = dump ? "-d" : "-v";
		cmdLine[2] = file;

		if (!dump)
			cmdLine[3] = attribute;

		// With a null environment the child process inherits this process's environment.
		return Runtime.getRuntime().exec(cmdLine, null);
	}

	public static Properties herelo(String file, String attribute) {
		Properties result = null;
		String line = null;

		try {
			Process process = runHerelo(file, attribute);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String key, val;

			result = new Properties();

			// A line too short for the fixed columns throws in substring and is skipped on its
			// own.
			while (null != (line = reader.readLine()))
				try {
					// the key is taken from columns 1-9, the value from column 15 on
					key = line.substring(1, 10);
					val = line.substring(15);

					if (!"Empty Value".equals(val))
						result.setProperty(key, val);
				} catch (Throwable eT) {}

			// The exit status is not read; only the parsed output counts.
			process.destroy();
		} catch (Throwable eT) {
			// Any failure, including a failed start, returns null instead of partial values.
			if (result != null)
				result = null;
		}

		return result;
	}

	public static Properties dump(String filename) {
		return herelo(filename, null);
	}
}
