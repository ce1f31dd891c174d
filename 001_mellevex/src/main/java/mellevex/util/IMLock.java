package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * File-based lock. The owner is identified by the lock id, and each successful lock increments a
 * counter.
 */
public class IMLock
extends	Lock
{
	String m_session;
	static String ms_confFileName = null;
	static {
		// The config path is fixed once, when the class loads.
		ms_confFileName = IMEnvBase.getEnv( "CONF" ) + "/system.rec";
	}

	public IMLock( String name, IMSession s, String lockId ) {

		super( name, s.regID, lockId );

		// A fixed placeholder is used when the cookie is missing, so the session property written
		// to the lock file is never null.
		m_session = s.COOKIE.getProperty( "sessionid" );
		if ( m_session == null ) {
			m_session = "AutoTestSessionJustInCase...";
		}

		// When no id is passed, the id carried by the request or session is reused, so a client
		// that already holds the lock keeps it.
		if ( m_id == null ) {
			m_id = getLockIDFromIS( s, name );
		}
	}

	public IMLock( String name, IMSession s )
	{
		this( name, s, null );
	}

	/**
	 * Extract lockID from given session-request (or header)
	 * @pre none
	 * @post none
	 * @param s the session
	 * @param name the lock name, may be null
	 * @return the lockID, may be null
	 */
	public static String getLockIDFromIS( IMSession s, String name ) {
		// use the extended lock-parameter
		if ( (s.imRequest != null) && (name != null) ) {
			// Study locks are named "r_" plus the db, but cLocks entries are keyed by the bare
			// name.
			if (name.startsWith("r_")) {
				name = name.substring( 2 );
			}
			// Each value is an encoded list: the lock name, then the lock id. The first matching
			// name wins.
			String[] vals = s.imRequest.getVals( "cLocks" );
			if ( vals != null ) {
				for (int i = 0; i < vals.length; i++) {
					List<String> c = Helper.decomposeEncodedList( vals[i] );
					if ( name.equals( c.get( 0 ) ) ) {
						return c.get( 1 );
					}
				}
			}
		}
		// use the old IMLockID header
		if ( (s.request != null) && (s.request.getHeader( "IMLockID" ) != null) &&
				(s.request.getHeader( "IMLockID" ).length() > 0) )
		{
			return s.request.getHeader( "IMLockID" );
		}
		else if ( (s.request != null) && (s.request.getParameter( "cIMLockID" ) != null) && (s.request.getParameter( "cIMLockID" ).length() > 0) )
		{
			return s.request.getParameter( "cIMLockID" );
		}
		else if ( (s.sessionVariables != null)
			      && s.sessionVariables.getProperty("IMLockID") != null
			      && s.sessionVariables.getProperty("IMLockID").length() > 0 )
			{
				return s.sessionVariables.getProperty("IMLockID");
			}
		else
		{
			return null;
		}
	}

	public static String getLockIDFromIS( IMSession s ) {
		return getLockIDFromIS( s, null );
	}

	/**
	 * Returns a query fragment such as "cIMLockID=<encoded id>" and stores the id in the session
	 * variables. Returns null when no id is found.
	 */
	public static String getPassLockID( IMSession s, Properties sessionVariables )
	{
		String lockID = getLockIDFromIS( s );
		if (lockID == null) {
			return null;
		}
		if (sessionVariables != null) {
			sessionVariables.setProperty( "IMLockID", lockID );
		}
		return "cIMLockID=" + Helper.URLEncode( lockID );
	}

	/**
	 * SYSTEM_LOCK_TIMEOUT is in minutes, and 0 means locks never expire. Example: 30 becomes
	 * 1,800,000 ms. If reading fails, the values left at 0 make the lock count as still valid.
	 */
	private boolean isWithinTimeout()
	{
		long timeOut = 0;
		long lastMod = 0;

		try {
			IMProperties conf = new IMProperties();
			conf.recRead( ms_confFileName );

			// get system timeout in minutes; convert to ms
			// default: unlimited lock time-out
			timeOut = Integer.parseInt( conf.getProperty( "SYSTEM_LOCK_TIMEOUT", "0" ) );
			if ( timeOut == 0 ) {
				return true;
			} else {
				timeOut *= (1000 * 60);
			}
			// determine age of lock-file in ms
			lastMod = m_lockFile.lastModified();
			lastMod = System.currentTimeMillis() - lastMod;

		} catch ( Throwable t ) {
			log( t.toString() + " [" + timeOut + " " + lastMod + "]" );
		}

		if ( lastMod > timeOut ) {
			// lock timed out
			return false;
		} else {
			// lock still valid
			return true;
		}
	}

	/**
	 * Rewrites the whole record, holding the id, user, counter and session.
	 */
	void createLockFile()
	{
		if ( m_lockFile.exists() ) {
			m_lockFile.delete();
		}

		IMProperties props = new IMProperties();
		props.setProperty( "id", m_id );
		props.setProperty( "userid", m_user );
		props.setProperty( "counter", "" + m_counter );
		props.setProperty( "session", m_session );

		props.recWrite( m_lockFile.getAbsolutePath() );
	}

	public String lock()
	{
		log( "lock " + m_name + " " + m_user + " " + m_id, 7 );

		// A new id is generated only when no existing id was found.
		if ( m_id == null ) {
			// create new lock
			m_id = generateID();
			log( "lock ID created: " + m_id, 7 );
		}

		String lockId = null;

		// The check and the file creation happen under one monitor, so two threads in this JVM
		// cannot both take the same lock.
		synchronized ( sm_locker )
		{
			boolean isMyLock = true;
			// lock-file may already exist
			if ( m_lockFile.exists() )
			{
				// get existing lockID and check if user-identified by ID is the owner
				isMyLock = checkLockID();
				// An expired lock held by someone else is taken over. The counter restarts, so it
				// reads 1 after the increment below.
				if ( !isMyLock && !isWithinTimeout() ) {
					isMyLock = true;
					m_counter = 0;
				}
			}

			if ( isMyLock )
			{
				// (re)create it
				m_counter++;
				createLockFile();
				lockId = m_id;
			}
		}

		if ( lockId != null ) {
			log( "lock " + m_name + " succeed [" + m_user + "/" + m_id + "/" + m_counter + "]" );
		} else {
			log( "lock " + m_name + " failed [" + m_user + "/" + m_id + "/" + m_counter + "]" );
		}

		return lockId;
	}

	/**
	 * check if object is already locked
	 * @return true if object locked by someone else
	 */
	public boolean isLocked()
	{
		boolean locked = true;

		synchronized ( sm_locker )
		{
			if ( !m_lockFile.exists() ) {
				locked = false;
			} else if ( checkLockID() ) {
				locked = false;
			} else if ( !isWithinTimeout() ) {
				locked = false;
			}
		}

		return locked;
	}

	public void getLockInfo( Properties vars )
	{
		super.getLockInfo( vars );
		try
		{
			String id = vars.getProperty( "IMLockOwner" );
			// The owner id is kept under IMLockerID, and IMLockOwner is replaced by the user name
			// when one is found. Any error is ignored, so the lock result is not affected.
			vars.setProperty( "IMLockerID", id );
			if ( null != id )
			{
				String owner = Helper.getUserName( id );
				if ( null != owner )
				{
					vars.setProperty( "IMLockOwner", owner );
				}
			}
		}
		catch ( Throwable ex )
		{
		}
	}

	/**
	 * Supported operations are Lock, Break, CheckLock, IsLocked and Unlock. Any other name returns
	 * "OK" without changes. For IsLocked, "OK" means the item is locked by someone else.
	 */
	public String localLock( String opName, Properties vars )
	{
		if ( "Lock".equals( opName ) )
		{
			String id = lock( 100L );

			if ( null == id )
			{
				vars.setProperty( "IMLock", "FAILED" );
				getLockInfo( vars );
				return "FAILED";
			}
			else
			{
				vars.setProperty( "IMLock", "OK" );
				vars.setProperty( "IMLockID", id );
			}
		}
		else if ( "Break".equals( opName ) )
		{
			String id = breakLock();

			if ( null == id )
			{
				vars.setProperty( "IMLock", "FAILED" );
				getLockInfo( vars );
				return "FAILED";
			}
			else
			{
				vars.setProperty( "IMLock", "OK" );
				vars.setProperty( "IMLockID", id );
			}
		}
		else if ( "CheckLock".equals( opName ) )
		{
			if ( !checkLock() )
			{
				vars.setProperty( "IMLock", "FAILED" );
				getLockInfo( vars );
				return "FAILED";
			}
			else
			{
				getLockInfo( vars );
				vars.setProperty( "IMLock", "OK" );
			}
		}
		else if ( "IsLocked".equals( opName ) )
		{
			if ( !isLocked() )
			{
				vars.setProperty( "IMLock", "FAILED" );
				return "FAILED";
			}
			else
			{
				vars.setProperty( "IMLock", "OK" );
				getLockInfo( vars );
			}
		}
		else if ( "Unlock".equals( opName ) )
		{
			unlock();
		}

		return "OK";
	}

	public static String lock( IMSession s, String name, String opName, Properties vars ) {
		return new IMLock( name, s ).localLock( opName, vars );
	}

	/**
	 * Wrapper-method to lock study-items depending on whether study is on this instance or foreign
	 * @param study the id of the study to be locked
	 * @param opName Lock, Unlock
	 * @param result {@link Properties} containing the received properties
	 * @return Lock-ID or null (in case of an error)
	 */
	public static String lockStudy( IMSession s, String study, String opName, Properties result )
	{
		String db = null;
		String proxyId = null;
		try {
			db = StudyToolbox.getSourceStudyDB(study);
			proxyId = Dotcom.getProxyID( s, db, false);

		} catch ( IMException e ) {
			// problem to retrieve source-study-db
			result.setProperty( "IMLock", "FAILED" );
			return null;
		} catch ( SQLException e ) {
			// db access failed
			result.setProperty( "IMLock", "FAILED" );
			return null;
		}

		log( "lockStudy " + study + " [" + db + "] proxyID:" + proxyId, 7 );

		// A null proxy id means the study is on this instance.
		if ( proxyId == null )
		{
			// StudyItemOnThisinstance

			// check on uneditable in case of Lock (shouldn't succeed if study uneditable)
			boolean bChkEdit = false;
			{
				StoreState state = new StoreState( db );
				try {
					state.load();
				} catch ( IMException e ) {
					// no store state available; doesn't matter
				}
				// A missing store state counts as editable. Only "DontEdit=yes" refuses the lock.
				bChkEdit = !"yes".equals( state.getAttribute("DontEdit", "no") );
			}

			if ( bChkEdit )
			{
				log( "lockStudy " + db + " EDITABLE", 7 );
				// lock study on db.
				lock( s, "r_" + db, (opName == null) ? "Lock" : opName, result );

				return "OK".equals( result.getProperty( "IMLock" ) ) ? result.getProperty( "IMLockID" ) : null;
			}
			else
			{
				log( "lockStudy " + db + " UNEDITABLE", 7 );
				result.setProperty( "IMLock", "UNEDITABLE" );
				return null;
			}
		}

		String parameters = "cStudy=" + Helper.URLEncode( db );
		parameters += "&cOp=" + ((opName == null) ? "Lock" : opName);

		// The local lock is released before forwarding. The old id is sent only when the request
		// carries no general lock id.
		if ( "Unlock".equals( opName ) ) {
			// try to get old lock first; has to be removed locally
			lock( s, "r_" + db, "Unlock", result);
			String oldId = getLockIDFromIS( s, "r_" + db );
			if ( (oldId != null) && (getLockIDFromIS( s ) == null) ) {
				parameters += "&cIMLockID=" + Helper.URLEncode(oldId);
			}
		}

		// ForeignStudyItem
		if ( Proxy.issueAndCheckProxyURL(s, proxyId, "/cases/lockstudy.jsp", parameters, result) ) {
			return "OK".equals( result.getProperty( "IMLock" ) ) ? result.getProperty( "IMLockID" ) : null;
		}

		return null;
	}

	public static IMLock createLocalStudyLock( String study, IMSession s ) {
		return createLocalStudyLock( study, s, null );
	}

	public static IMLock createLocalStudyLock( String study, IMSession s, String lockId )
	{
		String db = null;
		try
		{
			db = StudyToolbox.getSourceStudyDB( study );
		}
		catch ( IMException e )
		{
			// problem to retrieve source-study-db
			return null;
		}
		catch ( SQLException e )
		{
			// db access failed
			return null;
		}
		return new IMLock( "r_" + db, s, lockId );
	}

	public static String lockDBItem( IMSession s, String type, String id, String opName,
			Properties result )
	{
		// The lock name is the type and the id joined by "_".
		lock( s, type + "_" + id, (opName == null) ? "Lock" : opName, result );

		// null if the lock operation failed
		return "OK".equals( result.getProperty( "IMLock" ) ) ? result.getProperty( "IMLockID" ) : null;
	}


}
