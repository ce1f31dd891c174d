/*
 * Runs as a command-line script that checks one study's integrity and optionally repairs what it
 * finds. parseArguments maps the GetOpt options into Properties and serializes any -C key=value
 * overrides into one string. runCommand deserializes those overrides, builds an ErrorList and a
 * StudyIntegrity checker, runs check, then handles and prints the collected errors and ends the
 * log with a RESULT line. It returns 0 when no errors are found or a check-only run leaves none.
 * It returns 1 when recovery empties the list, or when errors remain but the recovery's
 * handleErrors returned true. All other outcomes, exceptions included, return -1.
 */
package mellevex.checkintegrity;

import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

public class CheckStudy extends IMScript
{
	/**
	 * parseArguments
	 * 
	 * @param args 		 
	 * @param result 
	 * 
	 * @return status
	 */															
	@Override
	protected boolean parseArguments(String[] args, Properties result)
  {
		if (args == null)
			return false;

  	boolean ok = true;

		try
		{
			// In the option string, s, l, C and c take an argument, while r, d, P and F are flags.
			GetOpt go = new GetOpt(args, "s:l:C:c:rdPF");
		  String option = null;

		  Properties p = new Properties();
		    
		  while(null != (option = go.getNextOption()))
		  {
		  	// An unknown option clears ok but parsing continues; if both -P and -F are given, the
		  	// later one sets mode.
		  	if ("s".equals(option))
		  		result.setProperty("study", go.getArgument());
				else if ("r".equals(option))
				   result.setProperty("recover", "true");
				else if ("d".equals(option))
				   result.setProperty("debug", "true");
				else if ("l".equals(option))
		  	  result.setProperty("logfilename", go.getArgument());
		  	else if ("P".equals(option))
				   result.setProperty("mode", "partial");
				else if ("F".equals(option))
				   result.setProperty("mode", "full");
		    else if("c".equals(option))
		      result.setProperty("configFile", go.getArgument());
		    else if("C".equals(option))
		    {
		      String pair = go.getArgument();
		      try
		      {
		      	// For -C Archive.X="reforward", key Archive.X maps to reforward, with quotes
		      	// stripped from the value only. A pair without = gives delimPos -1, substring
		      	// throws, and the pair is silently dropped.
		      	int delimPos = pair.indexOf("=");
		      	p.setProperty(
		      		pair.substring(0, delimPos).trim(),
		      		pair.substring(delimPos+1).trim().replace("\"", ""));
		      }
		      catch (Exception ex)
		      {
		      	// Malformed key=value pair; ignored
		      }
		    }
		  	else
		  		ok = false;
		  }
		    
				
			// A GetOpt error fails parsing even when every option was recognized.
			if (0 != go.getError())
	  		ok = false;

	  	if (!p.isEmpty())
	  	{
				// Custom settings are passed on as a single serialized string property.
	  		ByteArrayOutputStream s = new ByteArrayOutputStream();
		  	// Properties.store writes ISO-8859-1 with escapes, so the string is decoded with that
		  	// charset, and runCommand reverses it with load.
		  	p.store(s, null);
		  	result.setProperty("customConfigs", s.toString("ISO-8859-1"));
	  		s.close();
		  }		    
		}
		catch (Throwable ex)
		{
	  	// Any Throwable during parsing is swallowed and shows only as a false result.
	  	ok = false;
		}
    
		return ok;
  }


	/**
	 * runCommand
	 * 
	 * @param parms   
	 * @param bit
	 * @param context 
	 * 
	 * @return status
	 */															 
	@Override
	protected int runCommand(Properties parms, int bit, IMScriptContext context)
	{
		String logFilename = parms.getProperty("logfilename");
		String study       = parms.getProperty("study");
		// Mode defaults to partial when neither -P nor -F was given.
		String mode        = parms.getProperty("mode", "partial");
		boolean debug      = "true".equals(parms.getProperty("debug"));
		boolean recover    = "true".equals(parms.getProperty("recover"));
		String  configFile = parms.getProperty("configFile");
		String  customConfigs = parms.getProperty("customConfigs");

	  Writer w = null;
		Writer debugOut = null; 
		boolean hasErrors = false;
		  
		try
		{     	    
	  	// Without -l the output goes to a local StringWriter, so the outcome is visible only
	  	// through the return code; with -l the file is appended to.
	  	w = logFilename == null ? 
		  	   new StringWriter() :
		       new FileWriter(logFilename, true);
		  	           						  	
	  	// With -d the debug output shares the log writer; otherwise it goes to a separate
	  	// StringWriter that is never read.
	  	debugOut = debug ? w : new StringWriter();
		    
      Properties customCfgProperties = null;
      if (null != customConfigs)
      {
        ByteArrayInputStream s = new ByteArrayInputStream(customConfigs.getBytes("ISO-8859-1"));
        customCfgProperties = new Properties();
        customCfgProperties.load(s);
        s.close();
      }
      
      // The fourth argument is true exactly when -r was not given.
      ErrorList list = new ErrorList(debugOut, configFile, customCfgProperties, !recover); 
			StudyIntegrity checker = new StudyIntegrity(study, list, debugOut, null, 0, mode);
		  
			checker.check();
		  
			if (list.size() == 0) 
			{
				w.write("\nRESULT: OK\n");
				w.flush();
				w.close();
				return 0;
			}
			else
			{
				debugOut.write("\nDetected Errors\n");
				debugOut.flush();
				list.print(debugOut);
				debugOut.flush();
				
				if (recover)
				{
					debugOut.write("\nTry to recover detected errors\n");
					// Only in this branch is the handleErrors result kept; it decides between 1
					// and -1 if errors remain.
					hasErrors = list.handleErrors(debugOut);
					w.flush();
					list.printAll(w);
					w.flush();
				}
				else
				{
					debugOut.write("\nChecking detected errors, no errors will be recovered\n");
					// handleErrors is still called, but its result is ignored, so hasErrors stays
					// false.
					list.handleErrors(debugOut);
					w.flush();
					list.printAll(w);
					w.flush();
				}

				// The size is tested again after handleErrors: an empty list now gives 1 after
				// recovery and 0 for a check-only run.
				if (list.size() == 0) 
				{
					w.write("\nRESULT: OK\n");
					w.flush();
					w.close();
					// Here the writer is closed, as it is on the first early return.
					return recover ? 1 : 0;
				}
				else
				{
					// This path falls through to the final return: 1 if recovery's handleErrors
					// returned true, otherwise -1.
					w.write("\nRESULT: FAILED\n");
					w.flush();
					w.close();
				}
			}

		}
		catch (Throwable ex)
		{
			// Any exception forces -1, even if handleErrors had already set hasErrors.
			hasErrors = false;
			try
			{
			  if (w != null)
			  {
				  ex.toString();
					// The stack trace goes into the log before the ERROR line, and IOExceptions
					// while writing are ignored.
					ex.printStackTrace(new PrintWriter(w));
					w.write("\nRESULT: ERROR\n");
					w.flush();
				  w.close();
			  }
			}
			catch (IOException ex2)
			{
			}
		}
		  
		return hasErrors ? 1 : -1;
	}


	/**
	 * toPrintString
	 * 
	 * @param result 
	 * 
	 * @return
	 */													 
	@Override
	protected String toPrintString(Properties result)
  {
		// Missing values fall back to readable defaults, and the log-file note is added only when
		// -l was given.
		String study = result.getProperty("study", "UNKNOWN_STUDY");
		String mode  = result.getProperty("mode", "partial");
		String recover = result.getProperty("recover", "false");
		String logFileName = result.getProperty("logfilename", "");
		
		if (!"".equals(logFileName))
			logFileName = " [log File: " + logFileName + "]";
		
		return "Checking Integrity of study " + study + "; Mode: " + mode + "; Recover: " + recover + logFileName;
  }

	/**
	 * main 
	 * 
	 * @param args 
	 */									
	public static void main(String[] args)
	{
		int ret = new CheckStudy().run(args, 0, null, null);
		System.out.println("Return: " + ret);
	}

  /**
   * getDisplayName
   * 
   * @return display name of this script
   */  
  @Override
  protected String getDisplayName(Properties result)
  {
	  return "Checks study integrity";
  } 

  
  /**
   * getProperty
   * 
   * @param name
   * @param result
   * @return value of the named property
   */
  @Override
  protected String getProperty(String name, Properties result)
  {
  	// The name 1PST is answered with the study argument; every other name is delegated to
  	// IMScript.
  	if ("1PST".equals(name))
  		return result.getProperty("study", "Unknown study");
  	else
  		return super.getProperty(name, result);
  }
}
