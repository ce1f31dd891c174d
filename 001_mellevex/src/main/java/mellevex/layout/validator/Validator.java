/*
 * Finds, loads and runs layout validators. The lookup methods take a validator class name from the
 * acting user's settings file, then from the "@system" settings, and otherwise fall back to a
 * default; the class is loaded through a URLClassLoader rooted at validator directories. init()
 * binds the instance to a data source and layout root. doValidation and doDeleteValidation run a
 * pass and hand the collected messages to the subclass hooks. A pass must follow init and keeps a
 * fixed order: clear the message lists, let preValidate fill the mandatory sets, let the layout
 * check mandatory fields through checkMand, then run validate.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Validator
{
	public static final String MANDATORYERR = "error";
	public static final String MANDATORYWARN = "warning";
	public static final String MANDATORYNONE = "none";
	
	// refresh types
	public static final String REFRESHTYPE_USER = "user";
	public static final String REFRESHTYPE_FIELDCHANGE = "fieldChange";
	public static final String REFRESHTYPE_RECORDADD = "recAdd";
	public static final String REFRESHTYPE_RECORDDELETE = "recDel";
	public static final String REFRESHTYPE_BUTTON = "button";

	/**
	 * Filled during a pass and cleared at the start of each startValidation. m_access only affects
	 * the outcome by its size, because doErrors receives m_errors alone.
	 */
	protected MessageList m_errors = new MessageList();
	protected MessageList m_warnings = new MessageList();
	protected MessageList m_access = new MessageList();
	
	/**
	 * Filled by setMandatory during preValidate and emptied by doPreValidation before each new
	 * fill.
	 */
	private Set<FieldPointer> m_mandErrFields = new HashSet<FieldPointer>();
	private Set<FieldPointer> m_mandWarnFields = new HashSet<FieldPointer>();
	private Set<FieldPointer> m_mandDepFields = new HashSet<FieldPointer>();
	
	protected LayoutDataSource m_dataSource;
	protected LayoutRoot m_layoutRoot;
	
	/**
	 * True only while preValidate runs.
	 */
	private boolean isPreValidating = false;

	public Validator()
	{
	}
	
	/**
	 * Creates the directory tree as a side effect, so callers get a path that already exists.
	 */
	public static final String getValidatorDir( String fullLayoutType)
	{
		String fileName = getBaseValidatorDir( fullLayoutType) + "/mellevex/layout/validator";
		new File( fileName).mkdirs();
		return fileName;
	}

	public static final String getBaseValidatorDir( String fullLayoutType)
	{
		return LayoutCache.getXmlDir( LayoutPart.getShortLayoutType( fullLayoutType)) + "/validators";
	}
	
	/**
	 * Swaps a ".class" ending for ".java", so "Foo.class" becomes "Foo.java" and "Foo" becomes
	 * "Foo.java".
	 */
	public static final String getValidatorSourceFileName( String fullLayoutType, String validatorName)
	{
		if ( validatorName.endsWith( ".class"))
			validatorName = validatorName.substring( 0, validatorName.length() - 6);
		
		if ( !validatorName.endsWith( ".java"))
			validatorName += ".java";
		return getValidatorDir( fullLayoutType) + "/" + validatorName;
	}

	/**
	 * Mirror of the source name: "Foo.java" and "Foo" both become "Foo.class".
	 */
	public static final String getValidatorClassFileName( String fullLayoutType, String validatorName)
	{
		if ( validatorName.endsWith( ".java"))
			validatorName = validatorName.substring( 0, validatorName.length() - 5);
		
		if ( !validatorName.endsWith( ".class"))
			validatorName += ".class";
		return getValidatorDir( fullLayoutType) + "/" + validatorName;
	}


	/**
	 * The name is prefixed with the validator package, so the class file must sit under
	 * mellevex/layout/validator below one of the two roots. Every loading failure is rethrown as a
	 * RuntimeException, which the session-based lookup catches to fall back.
	 */
	public static Validator getValidator( LayoutDataSource ds, String validatorName, LayoutRoot layoutRoot)
	{
		String fqValidatorName = "mellevex.layout.validator." + validatorName;
		try
		{
			File f1 = new File( getBaseValidatorDir( layoutRoot.getLayoutType()));
			File f2 = new File( IMEnvBase.getEnv("VAR") + "/Validators");
			
			URLClassLoader cl = null;
			// A URLClassLoader delegates to its parent first, so a class of the same name visible
			// to Validator's own loader is used instead of one in these directories.
			cl = new URLClassLoader( new URL[] { f1.toURI().toURL(), f2.toURI().toURL()}, Validator.class.getClassLoader());
			Validator val = (Validator)cl.loadClass( fqValidatorName).newInstance();
			val.init( ds, layoutRoot);
			return val;
		}
		catch( ClassNotFoundException e)
		{
			throw new RuntimeException( "Validator class " + fqValidatorName + " not found.");
		}
		catch( InstantiationException e)
		{
			throw new RuntimeException( "Validator class " + fqValidatorName + " could not be instantiated.");
		}
		catch( IllegalAccessException e)
		{
			throw new RuntimeException( "Validator class " + fqValidatorName + " or it's constructor is not visible.");
		}
		catch ( MalformedURLException ex)
		{
			throw new RuntimeException( "URLClassLoader constructor failure: " +
					Helper.throwable2String( ex));
		}
	}

	public static final String getDotlessLayoutType( String fullLayoutType)
	{
		return Helper.replace( fullLayoutType, ".","");
	}	
		
	public static String getDefaultValidatorFileName( String layoutCode, boolean source)
	{
		return IMEnvBase.getEnv("VAR") + "/Validators/mellevex/layout/validator/Default"
				+ getDotlessLayoutType( layoutCode) + "Validator."
				+ (source ? "java" : "class");
	}
 
	
	/**
	 * The settings key carries no prefix for "report"; any other type gets its dot-free form and
	 * an underscore, so "a.b" uses the key "ab_validator".
	 */
	public static void setUserValidatorName( String fullLayoutType, String userID, String validatorName)
	{
		String suffix = "report".equals( fullLayoutType) ? "" : getDotlessLayoutType( fullLayoutType) + "_";
		IMProperties.setValueInFile( getUserSettingsFileName( userID), suffix + "validator", validatorName);
	}

	public static void clearUserValidatorName( String fullLayoutType, String userID)
	{
		String suffix = "report".equals( fullLayoutType) ? "" : getDotlessLayoutType( fullLayoutType) + "_";
		IMProperties.removeValueFromFile( getUserSettingsFileName( userID), suffix + "validator");
	}


	public static String getUserValidatorName( String fullLayoutType, String userID)
	{
		String suffix = "report".equals( fullLayoutType) ? "" : getDotlessLayoutType( fullLayoutType) + "_";
		return IMProperties.readValueFromFile( getUserSettingsFileName( userID), suffix + "validator");
	}

	/**
	 * Resolves the user directory and requires its parent to be the users' base directory. "u1"
	 * passes, while "a/b" (parent base/a) or "../x" (parent above base) throws, so a user ID
	 * cannot address another settings file.
	 */
	private static String getUserSettingsFileName( String userID)
	{
		String usersData = IMEnvBase.getEnv("USERS_DATA");
		Path baseDir = Paths.get( usersData + "/").toAbsolutePath().normalize();
		Path userDir = Paths.get( usersData + "/" + userID).toAbsolutePath().normalize();
		if ( !baseDir.equals( userDir.getParent()))
			throw new IllegalArgumentException( "Invalid user ID: " + userID);
		return usersData + "/" + userID + "/settings.cfg";
	}
	

	
	
	public static Validator getValidator( LayoutDataSource ds, LayoutRoot layoutRoot)
	{
		return getValidator( ds.getSession(), ds, layoutRoot);
	}

	public static Validator getValidator( IMSession session, LayoutDataSource ds, LayoutRoot layoutRoot)
	{
		// first, check the validator configured for the acting user (if given), else for the logged-in user
		String checkUserID = session.regID;
		// Without a request, or when the cActingUser parameter is empty, the logged-in user's
		// settings decide.
		if ( session.request != null)
		{
			String actAsID = session.request.getParameter( "cActingUser");
			if ( actAsID != null && actAsID.length() > 0)
				checkUserID = actAsID;
		}
		
		// An empty name means no validator is configured for this user and layout type.
		String validatorName = getUserValidatorName( layoutRoot.getFullLayoutType(), checkUserID);
		if ( validatorName.length() > 0)
		{
			try
			{
				return getValidator( ds, validatorName, layoutRoot);
			}
			catch ( RuntimeException e)
			{
				// validator not found - report it, but don't write any stack traces
				Helper.DEBUG( "Validator.getValidator", e.getMessage());
			}
		}
		
		// then, check whether the "system" validator config exists
		validatorName = getUserValidatorName( layoutRoot.getFullLayoutType(), "@system");
		// Same loading and logging fallback as for the user entry.
		if ( validatorName.length() > 0)
		{
			try
			{
				return getValidator( ds, validatorName, layoutRoot);
			}
			catch ( RuntimeException e)
			{
				// validator not found - report it, but don't write any stack traces
				Helper.DEBUG( "Validator.getValidator", e.getMessage());
			}
		}
		
		return getDefaultValidator( ds, layoutRoot);
	}

	/**
	 * Loads only from VAR/Validators, not from the layout's own validator directory.
	 */
	private static Validator getDefaultValidator( LayoutDataSource ds, LayoutRoot layoutRoot)
	{
		String validatorName = "mellevex.layout.validator.Default"	+ getDotlessLayoutType(
				layoutRoot.getLayoutType()) + "Validator";

		// A dummy data source, or a missing compiled class for the per-layout default, falls back
		// to the generic DefaultValidator.
		if ( ds instanceof DummyLayoutDataSource || !new File( getDefaultValidatorFileName( layoutRoot.getLayoutType(), false)).exists())
			validatorName = "mellevex.layout.validator.DefaultValidator";

		try
		{
			File f = new File( IMEnvBase.getEnv("VAR") + "/Validators");
			
			URLClassLoader cl = null;
			cl = new URLClassLoader( new URL[] { f.toURI().toURL()}, Validator.class.getClassLoader());
			Validator val = (Validator)cl.loadClass( validatorName).newInstance();
			val.init( ds, layoutRoot);
			return val;
		}
		catch( ClassNotFoundException e)
		{
			throw new RuntimeException( "Validator class " + validatorName + " not found.");
		}
		catch( InstantiationException e)
		{
			throw new RuntimeException( "Validator class " + validatorName + " could not be instantiated.");
		}
		catch( IllegalAccessException e)
		{
			throw new RuntimeException( "Validator class " + validatorName + " or it's constructor is not visible.");
		}
		catch ( MalformedURLException ex)
		{
			throw new RuntimeException( "URLClassLoader constructor failure: " +
					Helper.throwable2String( ex));
		}
	}
	

	/**
	 * Returns true when saving may go on. Errors take precedence over warnings, and warnings count
	 * only when cIgnoreWarns is not "true".
	 */
	public static boolean doValidation( IMSession session, String layoutType, LayoutDataSource ds, String affectedLayoutPart, String layoutCode) throws Exception
	{
		Helper.DEBUG( "Validator.doValidation", "datasource: " + ds);
		
		LayoutRoot sysLayout = LayoutCache.getSystemLayout( session, layoutType);
		
		// The client sends "true" here to confirm it has already seen the warnings.
		String cIgnoreWarns = session.imRequest.getVal( "cIgnoreWarns", "");

		boolean ret = true; // means validation OK.
		Validator val = null;
				
		val = getValidator( session, ds, sysLayout);
		Helper.DEBUG( "Validator.doValidation(2)", "datasource: " + val.getDataSource());
		
		val.startValidation();

		// If doErrors returns false, the errors do not block, and the pass continues to the
		// warning check below.
		if ( ((val.m_errors.size() > 0) || (val.m_access.size() > 0))
				&& val.doErrors( session, ds, val.m_errors, affectedLayoutPart))
		{
			ret = false;
		}
		else if ( val.m_warnings.size() > 0)
		{
			// Ignored warnings still leave the result true but skip both doWarnings and
			// noWarnings.
			if ( "true".equals( cIgnoreWarns))
				ret = true;
			else
			{
				val.doWarnings( session, ds, val.m_warnings, affectedLayoutPart, layoutCode);
				ret = false;
			}
		}
		else
			val.noWarnings( session, ds, layoutType);

		return ret;
	}
	
	/**
	 * Only warnings are checked; deleteValidate cannot block a deletion through m_errors.
	 */
	public static boolean doDeleteValidation( IMSession session, String layoutType, LayoutDataSource ds, String affectedLayoutPart) throws Exception
	{
		Helper.DEBUG( "Validator.doDeleteValidation", "datasource: " + ds);
		
		LayoutRoot sysLayout = LayoutCache.getSystemLayout( session, layoutType);
		
		String cIgnoreWarns = session.imRequest.getVal( "cIgnoreWarns", "");

		boolean ret = true; // means validation OK.
		Validator val = null;
				
		val = getValidator( session, ds, sysLayout);
		Helper.DEBUG( "Validator.doDeleteValidation(2)", "datasource: " + val.getDataSource());
		
		val.deleteValidate();

		if ( val.m_warnings.size() > 0)
		{
			if ( "true".equals( cIgnoreWarns))
				ret = true;
			else
			{
				val.doDeleteWarnings( session, ds, val.m_warnings, affectedLayoutPart);
				ret = false;
			}
		}

		return ret;
	}
	
	/**
	 * Uses whatever validator init() last attached to the cached system layout, so it reports the
	 * messages of the latest pass without running a new one.
	 */
	public static void makeLogs( IMSession session, LayoutDataSource ds, String layoutCode) throws Exception
	{
		Validator val = LayoutCache.getSystemLayout( session, layoutCode).getValidator();
		if ( val == null)
			return;
		
		// Warnings are logged only when there are no errors.
		if ( val.m_errors.size() > 0)
			val.makeLogs( session, ds, val.m_errors, layoutCode, "error");
		else if ( val.m_warnings.size() > 0)
			val.makeLogs( session, ds, val.m_warnings, layoutCode, "warning");
	}

	// *** Methods ***
	
	public void init( LayoutDataSource aDataSource, LayoutRoot aLayoutRoot)
	{
		// init must run before any pass, since getSession and the refresh helpers read
		// m_dataSource and validateMandatoryFields reads m_layoutRoot.
		m_dataSource = aDataSource;
		m_layoutRoot = aLayoutRoot;
		
		// Registers this instance on the layout, which makes it reachable later through
		// getValidator().
		aLayoutRoot.setValidator( this);
	}
	
	protected IMSession getSession()
	{
		return m_dataSource.getSession();
	}

	public final void startValidation()
	{
		m_errors.clear();
		m_warnings.clear();
		m_access.clear();
		
		// Must come before validateMandatoryFields, since checkMand reads the sets that
		// preValidate fills.
		doPreValidation();
		
		validateMandatoryFields();
		validate();
	}
	
	/**
	 * A pointer in both sets adds both an error and a warning.
	 */
	public final void checkMand( FieldPointer fip, String fieldName)
	{
		if ( m_mandErrFields.contains( fip))
			addMandatoryError( fieldName);
		
		if ( m_mandWarnFields.contains( fip))
			addMandatoryWarning( fieldName);
	}

	/**
	 * The error set wins when a pointer is in both sets.
	 */
	public String getMandStatus( FieldPointer fip)
	{
		if ( m_mandErrFields.contains( fip))
			return MANDATORYERR;
		else if ( m_mandWarnFields.contains( fip))
			return MANDATORYWARN;
		else
			return MANDATORYNONE;
	}

	/**
	 * Only adds; a pointer marked both ways stays in both sets, and neither set is emptied until
	 * the next doPreValidation.
	 */
	protected void setMandatory( FieldPointer fip, boolean mand)
	{
		if ( mand)
			m_mandErrFields.add( fip);
		else
			m_mandWarnFields.add( fip);
	}

	/**
	 * Synchronized so that concurrent callers on one instance do not interleave clearing and
	 * refilling the sets.
	 */
	public final synchronized void doPreValidation()
	{
		isPreValidating = true;
		
		m_mandErrFields.clear();
		m_mandWarnFields.clear();
		m_mandDepFields.clear();

		try
		{
			preValidate();
		}
		finally
		{
			// Reset in finally, so the flag is false again even when preValidate throws.
			isPreValidating = false;
		}
	}
	
	public String dumpMandatoryStatus()
	{
		return Helper.toString( m_mandWarnFields) + Helper.toString( m_mandErrFields);
	}
	
	/**
	 * Falls back to REFRESHTYPE_USER when the request has no refreshType.
	 */
	protected String getRefreshType()
	{
		return m_dataSource.getSession().imRequest.getVal( "refreshType", REFRESHTYPE_USER);
	}

	protected FieldInstancePointer getRefreshField()
	{
		String fName = m_dataSource.getSession().imRequest.getVal( "refreshingField");
		return FieldInstancePointer.decomposeFormInputName( fName);
	}
	
	/**
	 * Returns an empty list, not null, when no refreshingRecs values were sent.
	 */
	protected List<RecordPointer> getRefreshRecords()
	{
		String [] ridStr = m_dataSource.getSession().imRequest.getVals( "refreshingRecs");

		List<RecordPointer> list = new ArrayList<RecordPointer>();
		
		if ( ridStr != null)
		{
			for ( int i = 0; i < ridStr.length; i++)
			{
				list.add( RecordPointer.decode( ridStr[i]));
			}
		}

		return list;
	}
	
	/**
	 * Null when the request has no refreshingRecParent value.
	 */
	protected RecordPointer getRefreshParent()
	{
		String rid = m_dataSource.getSession().imRequest.getVal( "refreshingRecParent");
		return rid != null ? RecordPointer.decode( rid) : null;
	}
	
	// *** Abstract Methods ***

	protected abstract void preValidate();
		
	protected abstract boolean doErrors( IMSession session, LayoutDataSource ds, MessageList error, String affectedLayoutPart);

	protected abstract void doWarnings( IMSession session, LayoutDataSource ds, MessageList warning, String affectedLayoutPart, String layoutCode);

	protected abstract void makeLogs( IMSession session, LayoutDataSource ds, MessageList e, String layoutCode, String errorCode);

	protected abstract void noWarnings( IMSession session, LayoutDataSource ds, String layoutCode);

	protected abstract void validate();

	protected abstract void doDeleteWarnings( IMSession session, LayoutDataSource ds, MessageList warning, String affectedLayoutPart);
	
	protected abstract void deleteValidate();

	/**
	 * The layout root decides which fields are empty and calls back into checkMand.
	 */
	protected void validateMandatoryFields()
	{
		m_layoutRoot.checkMandatory( this);
	}
	
	public LayoutDataSource getDataSource()
	{
		return m_dataSource;
	}
	
	public void addMandatoryWarning( String field)
	{
		m_warnings.add( "------------------------------------------");
		m_warnings.add( "The field \"" + field + "\" should not be empty.");
		m_warnings.add( "------------------------------------------");
	}
	
	/**
	 * Each missing field adds three entries, the message between two separator lines, so
	 * m_errors.size() counts lines, not fields.
	 */
	public void addMandatoryError( String field)
	{
		m_errors.add( "------------------------------------------");
		m_errors.add( "The field \"" + field + "\" must not be empty.");
		m_errors.add( "------------------------------------------");
	}

	public abstract String getValue( String ID);

	public String getFullLayoutType()
	{
		return m_layoutRoot.getFullLayoutType();
	}
}
