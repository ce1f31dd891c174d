/*
 * Keeps per-transaction state rows, keyed by a transaction ID, in the table named by
 * TRANSACTIONTBL. A caller holding the same ID can learn whether the work is still running or what
 * answer it produced. An instance takes its ID from the cTransactionID request parameter or from a
 * given string. setInprocess marks the work as started, setAnswer records its result, and
 * isInprocess and getAnswer read the row back. Both setters use replace into, so each write
 * overwrites the whole row for that ID. main purges rows older than one day.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** This class manages the transaction IDs in the database. */
public class TransactionManager
{
  // Exactly one day.
  private static final int OLDSECONDS = 24 * 60 * 60;
  
  /**
   * These are the only two values written to the state column. Any other stored value counts as
   * neither in process nor completed.
   */
  private static final String STATE_INPROCESS = "InProcess";
  private static final String STATE_COMPLETED = "Completed";
  
  public static final String PARAMETER_TRANSACTIONID = "cTransactionID";
  
  /**
   * May be null when the request lacks the parameter; each instance method then throws IMException
   * before touching the database.
   */
  private String m_transID = null;
  
  /** Generates a unique transaction ID with the database. Such an ID 
   * starts with "servername_" and then comes a unique number.
   */
  public static String generateTransactionID() throws SQLException
  {
    // Falls back to ANONYMOUSSERVER when this server has no ID. For example, server S1 with a
    // generated number of 42 gives S1_42.
    String servername = DotcomConfig.selfId();
    if( servername == null )
      servername = "ANONYMOUSSERVER";
    
    String prefix = servername + "_";
    return prefix + Helper.handleGeneratedNumber ( "Transaction" , 0 );
  }
  
  /** Removes all old transactions from the database. Old means that the
   * transaction date is at least OLDSECONDS seconds ago.
   */
  public static void deleteOldTransactions() throws SQLException
  {
    Statement stt = IMEnv.getDB().createStatement();
    
    String TRANSACTIONTBL = IMEnvBase.getEnv("TRANSACTIONTBL");
    
    GregorianCalendar gc = new GregorianCalendar();
    // Subtracts OLDSECONDS from the current time. Rows whose TDAT string compares at or before
    // that formatted moment are deleted.
    gc.add( Calendar.SECOND , -1 * OLDSECONDS );
    String oldstring = Helper.calcDayTimeStr( gc );
    
    try
    {
      stt.executeUpdate ( "delete from " + TRANSACTIONTBL + 
                          " where " 
                          + IMBaseFieldManager.staticGetDbName ("TDAT") 
                          + " <= '" + oldstring + "'" );
    }
    finally
    {
      stt.close();
    }
  }
  
  /**
   * Runs the purge alone; an SQLException is logged, not thrown.
   */
  public static void main(String[] args)
  {
    try
    {
      deleteOldTransactions();
    }
    catch( SQLException e )
    {
      Helper.ERRORLOG( "Couldn't delete old transaction IDs: " + Helper.throwable2String( e ) );
    }
  }
  
  /** Constructor. */
  public TransactionManager( IMSession session )
  {
    // Takes the ID from the current request, which leaves it null when the parameter is absent.
    m_transID = session.request.getParameter( PARAMETER_TRANSACTIONID );
  }
  
  /** Constructor. */
  public TransactionManager( String transID )
  {
    m_transID = transID;
  }
  
  /** Checks whether a transaction is still in process. */
  public boolean isInprocess () throws SQLException, IMException
  {
    if ( m_transID == null )
      throw new IMException( "No transaction ID in isInprocess!" );
    
    boolean isin = false;
    
    String TRANSACTIONTBL = IMEnvBase.getEnv("TRANSACTIONTBL");
    
    PreparedStatement stt = IMEnv.getDB().prepareStatement ( "select * from " + TRANSACTIONTBL + 
                                      " where " 
                                      + IMBaseFieldManager.staticGetDbName ("TTID") 
                                      + "=?" );
    stt.setString ( 1 , m_transID );
    ResultSet rs = stt.executeQuery ();
    
    // No row, or a row in any state other than InProcess, gives false.
    if ( rs.next() )
    {
      String statestring = rs.getString ( IMBaseFieldManager.staticGetDbName ( "TSTA" ) );
      if ( STATE_INPROCESS.equals ( statestring ) )
        isin = true;
      // else solved.
    }
    
    stt.close();
    
    return isin;
  }
  
  /** Returns the answer of a transaction. */
  public String getAnswer () throws SQLException, IMException
  {
    if ( m_transID == null )
      throw new IMException( "No transaction ID in getAnswer!" );
    
    String answer = null;
    
    String TRANSACTIONTBL = IMEnvBase.getEnv("TRANSACTIONTBL");
    
    PreparedStatement stt = IMEnv.getDB().prepareStatement ( "select * from " + TRANSACTIONTBL + 
                                      " where " 
                                      + IMBaseFieldManager.staticGetDbName ("TTID") 
                                      + "=?" );
    stt.setString ( 1 , m_transID );
    ResultSet rs = stt.executeQuery ();
    
    if ( rs.next() )
    {
      String statestring = rs.getString ( IMBaseFieldManager.staticGetDbName ( "TSTA" ) );
      // The answer is returned only for completed rows; an unknown ID or a running transaction
      // gives null.
      if ( STATE_COMPLETED.equals ( statestring ) )
        answer = rs.getString ( IMBaseFieldManager.staticGetDbName ( "TANS" ) );
    }
    
    stt.close();
    
    return answer;
  }
  
  /** Marks a transaction as in process. */
  public void setInprocess () throws SQLException, IMException
  {
    if ( m_transID == null )
      throw new IMException( "No transaction ID in setInprocess!" );
    
    String TRANSACTIONTBL = IMEnvBase.getEnv("TRANSACTIONTBL");
    
    // The current time stamps the row, and deleteOldTransactions later compares against it.
    String idnowstr = Helper.calcDayTimeStr( new GregorianCalendar() );
    
    // replace into rewrites the whole row, so any stored answer is dropped and TANS falls back to
    // its column default.
    PreparedStatement stt = IMEnv.getDB().prepareStatement (
      "replace into " + TRANSACTIONTBL + " ( " 
        + IMBaseFieldManager.staticGetDbName ("TTID") + " , " 
        + IMBaseFieldManager.staticGetDbName ("TDAT") + " , " 
        + IMBaseFieldManager.staticGetDbName ("TSTA") + " ) " + 
      "values ( ? , ? , ? )" );
    try
    {
      stt.setString ( 1 , m_transID );
      stt.setString ( 2 , idnowstr );
      stt.setString ( 3 , STATE_INPROCESS );
      stt.executeUpdate ();
    }
    finally
    {
      stt.close();
    }
  }
  
  /** Sets an answer of a transaction. */
  public void setAnswer( String answer ) throws SQLException, IMException
  {
    if ( m_transID == null )
      throw new IMException( "No transaction ID in setAnswer!" );
    
    // A null answer is stored as the text NULL, so getAnswer returns "NULL" for it and never null
    // for a completed row.
    if ( answer == null )
      answer = "NULL";
    
    String TRANSACTIONTBL = IMEnvBase.getEnv("TRANSACTIONTBL");
    
    String idnowstr = Helper.calcDayTimeStr( new GregorianCalendar() );
    
    // The answer, the Completed state and a fresh timestamp are written together, so the one-day
    // purge counts from completion.
    PreparedStatement stt = IMEnv.getDB().prepareStatement (
      "replace into " + TRANSACTIONTBL + " ( " 
        + IMBaseFieldManager.staticGetDbName ("TANS") + " , " 
        + IMBaseFieldManager.staticGetDbName ("TTID") + " , " 
        + IMBaseFieldManager.staticGetDbName ("TDAT") + " , " 
        + IMBaseFieldManager.staticGetDbName ("TSTA") + " ) " + 
      "values ( ? , ? , ? , ? )" );
    try
    {
      stt.setString ( 1 , answer );
      stt.setString ( 2 , m_transID );
      stt.setString ( 3 , idnowstr );
      stt.setString ( 4 , STATE_COMPLETED );
      stt.executeUpdate ();
    }
    finally
    {
      stt.close();
    }
  }
  
}
