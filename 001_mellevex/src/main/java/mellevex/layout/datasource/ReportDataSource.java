package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.Properties;
import java.util.Vector;

/**
 * This class provides data for a report or formular. The Data is accessed by Fieldpointers and SourcePointer
 * which points to the unique fields which are used to identify the data.
 * <br>
 * This class handles data which are retrieved from an externals and interpretations data
 * array and a Worklistresult (one study) returned from a
 * searching through the database.
 * @see LayoutDataSource
 */
public class ReportDataSource
	extends LayoutDataSource
{
	// statics
	public static final String STUDY = "study";
	public static final String REPORT = "report";  // report is a 'virtual' source which uses the first interpretation
	public static final String ADDENDUM = "addendum"; // addendum, starts with second interpretation from interpretations vector
	public static final String EXTERNAL = "external"; // external

	IMSession m_is;

	Vector<Properties> m_interpretations;    // addendum and report data
	Vector<Properties> m_externals;          // external reports data

	WorklistResult m_studyResult;     // the study data

	/**
	 * Holds the interpretation index, i.e. the addendum position plus one; 0 addresses the report.
	 */
	private int m_iaddendumNum;
	private int m_iexternalNum;

	public ReportDataSource(IMSession is, Vector<Properties> interpretations, Vector<Properties> externals, WorklistResult result)
		{
		super();
		m_is = is;
		m_interpretations = interpretations;
		m_externals = externals;
		m_studyResult = result;
		    m_iaddendumNum = 0;
		    m_iexternalNum = 0;
		}

	/**
	 * given the report number return the properties which hold the values for the report,
	 * one of the addendums or one of the externals.
	 * @param ireportnum  pointer to the reportnumber for the addendum or external
	 * @param interpretations vector of interpretation data
	 * @param externals vector of external report data
	 */
	protected static Properties getInterpretation(int ireportnum, Vector<Properties> interpretations, Vector<Properties> externals)
		{
		return getInterpretation(ireportnum, false, interpretations, externals);
		}

	/**
	 * Non-negative numbers index the interpretations; a negative number -n-1 indexes the
	 * externals, so -1 reads externals[0] and -3 reads externals[2].
	 */
	protected static Properties getInterpretation(int ireportnum, boolean bReport, Vector<Properties> interpretations, Vector<Properties> externals)
		{
		if( bReport )
			return interpretations.get(0); // the first is always the report data
		Properties lupp = null;
		if(ireportnum >-1)
			lupp =interpretations.get(ireportnum);
		else
			lupp =externals.get(-1*ireportnum-1); // negative numbers address the externals
		return lupp;
		}

	public String getValue(FieldPointer field)
	        {
	        return getValue(field,null);
	        } // getValue(FieldPointer)

	public String getValue(FieldPointer field, String def)
		{
		// A source other than report, addendum, external or study gives "" rather than def; study
		// with no result gives null whatever def is.
		String ret = "";
		String sparent = field.m_source.m_stable;

		if( sparent.equals(ADDENDUM) || sparent.equals(REPORT) || sparent.equals(EXTERNAL) )
			{
			Properties lup =null;
			if( sparent.equals(REPORT) ) lup = getInterpretation(0, m_interpretations, m_externals);
			else if(sparent.equals(ADDENDUM)) lup = getInterpretation(m_iaddendumNum, m_interpretations, m_externals);
			else if(sparent.equals(EXTERNAL)) lup = getInterpretation(-1*m_iexternalNum-1, m_interpretations, m_externals);  
			else throw new RuntimeException("invalid field: "+field);
			ret = lup.getProperty(field.m_sfieldID,def);
			}
		if( sparent.equals(STUDY) )
			{
			if( m_studyResult==null ) return null;
			ret = m_studyResult.getValue(field.m_sfieldID,def);
			}

		return ret;
		} // getValue(FieldPointer, String)


	public int getRepeatCount(SourcePointer pointer)
	        {
	        if( ADDENDUM.equals(pointer.m_stable) )// is addendum group
	                {
	                if( m_interpretations != null )
	                        return m_interpretations.size()-1;  // subtract one
	                }
	        else if( EXTERNAL.equals(pointer.m_stable) ) // is external
	                {
	                if( m_externals != null )
	                        return m_externals.size();
	                return 0;
	                }
	        return -1;
	        }

	public int getRepeatPointer(SourcePointer pointer)
	        {
	        if( ADDENDUM.equals(pointer.m_stable) ) // is addendum group
	                {
	                if( m_interpretations != null )
	                        return m_iaddendumNum-1;  // subtract one
	                return 0;
	                }
	        else if( EXTERNAL.equals(pointer.m_stable) ) // is external
	                {
	                if( m_externals != null )
	                        return m_iexternalNum;
	                return 0;
	                }
	        return -1;
	        }

	public void setRepeatPointer(SourcePointer pointer,int num)
	        {
	        if( ADDENDUM.equals(pointer.m_stable) ) // is addendum group
	                {
	            // Addendum n is interpretation n+1, since interpretation 0 is the report.
	            m_iaddendumNum = num+1;
	                }
	        else if( EXTERNAL.equals(pointer.m_stable) ) // is external
	                {
	            m_iexternalNum = num;
	                }
	        }

	public IMSession getSession(){return m_is;}

	public boolean isFinal()
		{ // status of the current addendum
		// Until setRepeatPointer is called for the addendum, m_iaddendumNum is 0 and this reads
		// the report's status.
		String sstatus = getValue(new FieldPointer(ADDENDUM,"statid"));
		return "APPROVED".equals(sstatus);
		}

	public boolean isReportFinal()
		{ // status of the report
		String sstatus = getValue(new FieldPointer(REPORT,"statid"));
		return "APPROVED".equals(sstatus);
		}

	public String getFormInputName(FieldPointer pointer)
		{
		String rval ="";
		if( pointer.m_source.m_stable.equals(ADDENDUM) ) // get addendum group num
		    rval = "int"+getValue(new FieldPointer(ADDENDUM,"InterpretationNum"))+"_";
		return rval+pointer.m_sfieldID;
		}

	public boolean isEditable(FieldPointer pointer)
		{
		return isEditable(pointer.m_source);
		}

	/**
	 * External and study data are read-only. The report is editable until it is approved, and any
	 * other source, addenda included, until the current addendum is approved.
	 */
	public boolean isEditable(SourcePointer source)
		{
		String stable = source.m_stable;
		return !( stable.equals(EXTERNAL)||
				   stable.equals(STUDY) ||
				   (stable.equals(REPORT) && isReportFinal()) ||
				   (!stable.equals(REPORT) && isFinal())
					);
		} // isEditable(SourcePointer)
}
