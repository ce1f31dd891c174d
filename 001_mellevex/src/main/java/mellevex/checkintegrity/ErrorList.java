package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A TreeSet of found Integrity Errors.
 */
public class ErrorList extends CIObject {

	CheckIntegrityConfigReader m_config;

	/**
	 * Flag to control the operation:
	 *  m_checkOnly == true -> Checking only
	 *  m_checkOnly == false -> Checking and fixing
	 */
	boolean m_checkOnly;

	/**
	 * The remaining errors or errors that were not actually recovered.
	 */
	TreeSet<IntegrityError>		m_errors;

	/**
	 * The warnings
	 */
	TreeSet<IntegrityError>		m_warnings;

	/**
	 * The fixed (recovered) errors.
	 */
	TreeSet<IntegrityError>		m_fixedErrors;


	/**
	 * Defaults to check-only mode, with the configuration file taken from the CHECKINTEGRITY_VAR
	 * directory.
	 */
	public ErrorList(Writer dbg) {
		this(dbg, true);
	}

	public ErrorList(Writer dbg, String configFile, Properties securities, boolean m_checkOnly) {
        super(dbg);
        
		m_errors = new TreeSet<IntegrityError>();
		m_warnings = new TreeSet<IntegrityError>();
		m_fixedErrors = new TreeSet<IntegrityError>();
		// A null path falls back to "<CHECKINTEGRITY_VAR>/integrity.conf". The configuration is
		// loaded once here, so later file edits do not affect this list.
		if (configFile == null) {
			configFile = IMEnvBase.getEnv("CHECKINTEGRITY_VAR") + "/integrity.conf";
		}
        m_config = new CheckIntegrityConfigReader(configFile, securities);
        m_config.checkAndLoad();

		this.m_checkOnly = m_checkOnly;
	}

	public ErrorList(Writer dbg, boolean m_checkOnly) {
		this(dbg, null, null, m_checkOnly);
	}

	/**
	 * Add an IntegrityError
	 * @param error new integrity error
	 * @return was the error added.
	 */
	public boolean add(IntegrityError error) {
		// The list's debug writer is attached before insertion, so handle() can later print the
		// error to it.
		error.setDebugOutput(m_debugOut);
		// The TreeSet orders and de-duplicates by compareTo. An error comparing equal to one
		// already present is not stored, and false is returned.
		return m_errors.add(error);
	}

	public IntegrityError first() {
		// Returns the pending error with the lowest priority number. TreeSet.first() throws
		// NoSuchElementException when the set is empty.
		return m_errors.first();
	}

	public boolean remove(IntegrityError error) {
		return m_errors.remove(error);
	}

	public Iterator<IntegrityError> iterator() {
		return m_errors.iterator();
	}


	/**
	 * @return Number of remaining errors.
	 */
	public int size() {
		return m_errors.size();
	}

	/**
	 * @return Number of warnings
	 */
	public int numberOfWarnings() {
		return m_warnings.size();
	}


	/**
	 * Print the remaining errors with all details to writer.
	 * @param writer
	 * @throws IOException
	 */
	public void print(Writer writer) throws IOException {
		Iterator<IntegrityError> it = m_errors.iterator();
		IntegrityError error;
		while(it.hasNext()) {
			error = it.next();
			error.print(writer);
		}
	}

	/**
	 * Print all detected errors with all details to writer.
	 * @param writer
	 * @throws IOException
	 */
	public void printAll(Writer writer) throws IOException {
		IntegrityError error;
		Iterator<IntegrityError> it;

		if (!m_fixedErrors.isEmpty()) {
			writer.write("=== FIXED ERRORS [" + m_fixedErrors.size() + "] ===\n");
			it = m_fixedErrors.iterator();
			while(it.hasNext()) {
				error = it.next();
				error.print(writer);
			}
			writer.write("=== end of fixed errors ===\n");
		}
		if (!m_warnings.isEmpty()) {
			writer.write("=== WARNINGS (ignored errors) [" + m_warnings.size() + "] ===\n");
			it = m_warnings.iterator();
			while(it.hasNext()) {
				error = it.next();
				error.print(writer);
			}
			writer.write("=== end of warnings (ignored errors) ===\n");
		}
		if (!m_errors.isEmpty()) {
			writer.write("=== DETECTED/NOT RECOVERED ERRORS [" + m_errors.size() + "] ===\n");
			it = m_errors.iterator();
			while(it.hasNext()) {
				error = it.next();
				error.print(writer);
			}
			writer.write("=== end of detected/not recovered errors ===\n");
		}
	}


	/**
	 * Print all warnings (errors that are configured to be ignored)
	 * @param writer
	 * @throws IOException
	 */
	public void printWarnings(Writer writer) throws IOException {
		Iterator<IntegrityError> it = m_warnings.iterator();

		while(it.hasNext()) {
			it.next().print(writer);
		}
	}


	/**
	 * Not implemented.
	 */
	public void write(Writer writer) throws IOException {
	}


	/**
	 * Read the ownership checking result from a string.
	 */
	public void read(String remoteXMLString) throws IOException {
		this.read(new StringReader(remoteXMLString));
	}


	/**
	 * Read the ownership checking result.
	 */
	public void read(Reader remoteXMLReader) throws IOException {
             String str="";
             BufferedReader br = new BufferedReader(remoteXMLReader);
             boolean ownershipFound=false;
             // Any line containing "Ownership" counts as a result. It is reported as failed only
             // if "FAILED" is on that same line.
             while(null != (str = br.readLine())) {
                if (str.indexOf("Ownership")!=-1){
                    ownershipFound=true;
                    if (str.indexOf("FAILED")!=-1){
                        m_errors.add(new UnhandledIntegrityError("Ownership: FAILED"));
                    }
                }
             }
             // Empty input, or input with no "Ownership" line, is itself reported as an error.
             if (!ownershipFound){
                  m_errors.add(new UnhandledIntegrityError("Missing ownership checking result"));
             }
        
	}


	/**
	 * Attempt to fix all found errors that can be fixed.
	 *
	 * The method handle() is called for each error in the error list in the order of the priority
	 * of the errors.
	 *
	 * The method handles the returned value of the handle() method.
	 *
	 * If there are errors that cannot be handled, they are "deleted" to a TreeSet during the run and
	 * are put back to the m_errors TodoList after the iteration is ready.
	 * This must be done to avoid infinite loop.
	 *
	 *
	 * @return true if at least one error was recovered, else false
	 */
	public boolean handleErrors(Writer writer) throws IOException, SQLException, IMException {
		boolean areErrorsFixed = false;
		IntegrityError error;
		int recoveryResult;
		// Temporary storage for errors that cannot be handled
		TreeSet<IntegrityError> unhandledErrors = new TreeSet<IntegrityError>();

		// Write initial error count
		writer.write("Number of errors: " + m_errors.size() + "\n");
		
		// As long as there are errors that might be fixed, get the "first" error
		// from the TreeSet and pass it to be handled.
		while (!m_errors.isEmpty()) {
			// Errors are taken in compareTo order, lowest priority number first. Each pass removes
			// the taken error, so the loop ends once handlers stop adding errors.
			error = m_errors.first();
			if (error instanceof UnhandledIntegrityError) {
				// This error should be fixed by other error -> do nothing
				unhandledErrors.add(error);
				// Parked outside m_errors until the loop ends. Re-adding it now would make first()
				// return it again forever.
				m_errors.remove(error);
				writer.write("Unhandled error\n");
			} else {

				// The error stays in m_errors during handle(), which receives this list and can
				// add or inspect errors.
				recoveryResult = error.handle(this);
				if (recoveryResult == IntegrityError.RECOVER_OK) {
					// ignore() returns RECOVER_OK and marks the error as a warning, so configured
					// 'ignore' lands here.
					if (error.isWarning()) {
						// the warnings (an error that is configured to be just ignored)
						// are handled just like 'fixed' errors.
						writer.write("Error has been ignored.\n");
						m_warnings.add(error);
					} else {
						writer.write("Error has been recovered.\n");
						// successful recovery
						m_fixedErrors.add(error);
						// At least one error was fixed. This may mean that there are no
						// need to check integrity again. This may actually not be true,
						// but will be checked later.
						areErrorsFixed = true;
					}
				} else if (recoveryResult == IntegrityError.RECOVER_LATER) {
					// Error should be handled by other error
					writer.write("Error has been replaced by other error. ");
				} else {
					// Recovery failed.
					writer.write("Error could not be handled. ");
					unhandledErrors.add(error);
				}
				// RECOVER_LATER errors are dropped here without being kept in any of the three
				// sets.
				m_errors.remove(error);
				// Flushed per error so progress is visible even if a later handle() throws.
				writer.flush();
			}
			writer.write("Number of remaining errors: " + m_errors.size() + "\n");
		}
		// In check-only mode every non-ignored error fails handle(), so all of them return here.
		m_errors.addAll(unhandledErrors);
		
		// Warnings do not count; this is true only when a real recovery succeeded.
		return areErrorsFixed;
	}

	/**
	 * Returns a configuration setting for this inconsistency. If the setting is not set in the
	 * configuration file, or if the setting contains invalid value, null is returned.
	 *
	 * 'ignore' is always accepted as a valid value.
	 *
	 *
	 * @param setting Name of the configuration setting for the error
	 * @param validSettings List of valid setting strings.
	 * @return Configuration setting or null if the setting is not set or is invalid.
	 */
	public String getSetting(String setting, Collection<String> validSettings) throws IOException {
		String configValue;

		configValue = ((CheckIntegrityConfiguration)m_config.getConfiguration()).getSetting(setting);

		if (configValue == null) {
			DEBUG("No configuration setting for " + setting + ". Valid settings are " + validSettings.toString() + " or 'ignore'");
			return null;
		}

		// Valid setting
		if ("ignore".equals(configValue)) {
			return configValue;
		}
		// Valid setting
		if (validSettings.contains(configValue)) {
			return configValue;
		}
		// An invalid value is treated like an unset one. The caller then keeps a null recovery
		// method, and handle() returns RECOVER_ERROR.
		DEBUG("Invalid configuration setting for " + setting + ". Valid settings are " + validSettings.toString() + " or 'ignore'");
		return null;
	}


	/**
	 * Output all settings of the config to the provided writer.
	 *
	 * @param writer
	 * @throws IOException
	 */
	public void printSettings(Writer writer) throws IOException {
		((CheckIntegrityConfiguration) m_config.getConfiguration()).printSettings(writer);
	}


	/**
	 * Read by handle() on each call, so a change affects only errors handled afterwards.
	 */
	public void setCheckOnly(boolean checkOnly) {
		m_checkOnly = checkOnly;
	}

	public boolean isCheckOnly() {
		return m_checkOnly;
	}

}
