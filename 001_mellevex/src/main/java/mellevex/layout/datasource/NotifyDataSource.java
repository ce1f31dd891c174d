/*
 * Serves notification data for a list of study UIDs. The study repeat pointer selects one UID, and
 * setRepeatPointer loads that study's row into a kept ResultSet. getValue reads study fields from
 * that row and answers user.rights from the constructor's rights string; anything else is null.
 * showReport combines the study's STAT value with those rights.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * a datasource which provide data which is needed for a notification
 */
public class NotifyDataSource
	extends LayoutDataSource
{
	public static final String USER = "user";
	/**
	 * Never null: a null list passed to the constructor is replaced by an empty one.
	 */
	private List<String> m_lstudies;   // the study instance UIDs of the list
	private final String m_slist;      // the currently selected list name
	private final String m_slistDisp;  // the currently selected list display name
	private int m_istudyPointer;       // the currently selected study (the position within the list of studies)
	private final IMSession m_is;
	private ResultSet m_studyRS;
	private final String m_suserRights;

	public NotifyDataSource(IMSession is, String slist, String slistDisp, List<String> lstudies, String suserRights)
		{
		if( lstudies !=null)
			m_lstudies = lstudies;
		else
			m_lstudies = new ArrayList<String>();
		m_slist =slist;
		m_slistDisp=slistDisp;
		// Starts at -1 so the setRepeatPointer(0) call below is not skipped as unchanged; with an
		// empty list the range check rejects 0, the pointer stays -1 and no result set exists.
		m_istudyPointer =-1;
		m_is=is;
		m_suserRights = suserRights;
		setRepeatPointer(new SourcePointer("study"),0);
		}

	public String getList(){return m_slist;}
	public String getListDisp(){return m_slistDisp;}

	public String getFormInputName(FieldPointer pointer)
		{
		return null;
		}

	public int getRepeatCount(SourcePointer pointer)
		{
		if( "study".equals(pointer.m_stable))
			return m_lstudies.size();
		else
			return -1;
		}

	/**
	 * Returns the study position for any source, unlike getRepeatCount, which answers only for
	 * study.
	 */
	public int getRepeatPointer(SourcePointer pointer){ return m_istudyPointer;}

	public void setRepeatPointer(SourcePointer pointer,int num)
		{
		if( "study".equals(pointer.m_stable))
			{
			if( m_istudyPointer ==num) return; // no change
			if( num <0 || num > m_lstudies.size()-1) return;  // number out of range
			m_istudyPointer=num;
			// The previous study's statement is closed before the new query, which also closes its
			// ResultSet.
			if( m_studyRS != null )
				try{m_studyRS.getStatement().close();}catch(SQLException sql){} // closing the statement also closes RS
			PreparedStatement s=null;
			try
				{
				s=IMEnv.getDB().prepareStatement("Select * from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?");
				s.setString(1, m_lstudies.get(m_istudyPointer));
				m_studyRS = s.executeQuery();
				m_studyRS.first();
				}
			catch(SQLException sql)
				{
				Helper.DEBUG("NotifyDataSource.setRepeatPointer", Helper.throwable2String(sql));
				if( s != null )
					try{s.close();}catch(SQLException e){}
				}
			}
		}

	public IMSession getSession(){return m_is;}

	public String getValue(FieldPointer field)
		{
		if( "study".equals(field.m_source.m_stable) && m_studyRS != null )
			{
			try
				{
				// Field IDs are translated to database column names before reading; an
				// SQLException is logged and the method returns null.
				String sfieldName = IMBaseFieldManager.staticGetDbName(field.m_sfieldID);
				return m_studyRS.getString(sfieldName);
				}
			catch(SQLException e)
				{
				Helper.DEBUG("NotifyDataSource.setRepeatPointer", Helper.throwable2String(e));
				}
			}
		if( USER.equals(field.m_source.m_stable) && "rights".equals(field.m_sfieldID) )
			return m_suserRights;
		return null;
		}

	public String getValue(FieldPointer pointer, String def)
	{
		String ret = getValue(pointer);
		if( ret==null )
			return def;
		else
			return ret;
	} //getValue(FieldPointer, String)


	public boolean isEditable(FieldPointer pointer)
	{
		return false;
	} //isEditable(FieldPointer)

	public boolean isEditable(SourcePointer source)
	{
		return false;
	} //isEditable(SourcePointer)
	
	public boolean showReport()
		{
		// Example: STAT 50 shows the report only if the rights contain R, while STAT 80 or higher
		// shows it for any rights. A missing STAT value makes parseInt throw
		// NumberFormatException.
		int istatus = Integer.parseInt(getValue(new FieldPointer("study","STAT")));

		return istatus >= 80 || 
			(m_suserRights.indexOf('R')!=-1 && istatus > 0);
		}
}
