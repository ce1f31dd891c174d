package archive;

import mellevex.archive.Archive;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class Put extends IMNetScript
{    
	protected String getPeer(Properties state)
	{
		return "@Archive @Archive-PUT";
	}
	
	/**
	 * A null args array returns false. Each known option stores its argument in the state, and any
	 * other option or a GetOpt error makes the result false. A Throwable thrown during parsing is
	 * swallowed and also gives false.
	 */
	protected boolean parseArguments(String[] args, Properties state)
	{
		if(args == null)
			return false;
		try
		{
			GetOpt o = new GetOpt(args, "f:H:s:");
			boolean	ok = true;
			String opt = null;
			while (null != (opt = o.getNextOption())) 
			{
				if("f".equals(opt)) 
					state.setProperty("file", o.getArgument());
				else if("H".equals(opt)) 
					state.setProperty("host", o.getArgument());
				else if("s".equals(opt)) 
					state.setProperty("study", o.getArgument());
				else
					ok = false;
			}
			if(0 != o.getError())
				ok = false;
			
			return ok;
		}
		catch (Throwable t)
		{
		}
		return false;
	}
	
	/**
	 * The host may be absent, but study and file must be set. Without them the archive is never
	 * contacted and -1 is returned; otherwise the result of put() is returned unchanged.
	 */
	protected int runCommand(Properties state, int flags, IMScriptContext context)
	{
		String study = state.getProperty("study");
		String file = state.getProperty("file");
		String host = state.getProperty("host");
		if(study == null || file == null)
		{
			Helper.ERRORLOG("archive.Put","Missing argument(s)");
			return -1;
		}
		return new Archive(context, study, file, host).put();
	}
	
	protected String toPrintString(Properties state)
	{
		String study = state.getProperty("study");
		String file = state.getProperty("file");
		
		return "Puts object (" + file + ") of study (" + study + ") to EP archive";
	}
	
	/**
	 * Only the "1PST" key is answered here, with the study or "Unknown study"; every other key
	 * goes to the superclass.
	 */
	protected String getProperty(String prop, Properties state)
	{
		if("1PST".equals(prop))
			return state.getProperty("study", "Unknown study");
		return super.getProperty(prop, state);
	}
	
	protected String getDisplayName(Properties state)
	{
		return "Puts object to EP archive";
	}

	protected List<String> getResources(Properties state)
	{
	    List <String> list = new Vector<String>();
	    list.add("System.NET.@Archive.PUT");
	    return list;
	}
	/**
	 * The reference key joins study and file with '/', so study "S1" and file "a.dcm" release
	 * "S1/a.dcm".
	 */
	protected void cleanup(Properties state)
	{
		String study = state.getProperty("study");
		String file = state.getProperty("file");

		ReferenceCounter.removeReference("OBJECTFILE",study + '/' + file, "archive");
	}
	
}
