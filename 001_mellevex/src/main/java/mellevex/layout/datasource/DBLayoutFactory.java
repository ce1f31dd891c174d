/*
 * Maps each layout type string to its database setup: a DBLayoutDataSource with a main table, a
 * key field and a graph of joined tables, plus the list of tables a field manager searches. Table
 * names are looked up through IMEnvBase once, when the class loads. getDefaultDBLDS and
 * getTablesInLayout branch on the same layout types and have to be changed together. The remaining
 * methods build on those two: default fields fall back to the data source's ID fields, reverse
 * lookups scan the table list of every known layout type, and the last two methods turn a
 * RecordPointer into query-string filters or into a set of matching records.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
* The database-related Layout Engine functionality:
*<br>default data sources, tables and fields of the known layout types
*/
public class DBLayoutFactory
{
  /**
   * Each table name is read with IMEnvBase.getEnv while the class initializes and then stays
   * fixed, so later changes to the environment are never seen.
   */
  public final static String orderTable =       IMEnvBase.getEnv("SCHEDULERORDERTBL");
  public final static String patientTable =     IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
  public final static String devprocTable =     IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
  public final static String deviceTable =      IMEnvBase.getEnv("SCHEDULERDEVICETBL");
  public final static String procedureTable =   IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
  public final static String facilityTable =    IMEnvBase.getEnv("SCHEDULERFACILITYTBL");
  public final static String referrerTable =    IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
  public final static String patientinsurerTable = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
  public final static String insurerTable =     IMEnvBase.getEnv("SCHEDULERINSURERTBL");
  public final static String interTable =       IMEnvBase.getEnv("SCHEDULERINTERTBL");
  public final static String combprocTable =    IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL");
  public final static String orderreferrerTable = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
  public final static String orderinsurerTable = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
  public final static String procICD9Table =    IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL");
  public final static String ICD9Table =        IMEnvBase.getEnv("SCHEDULERICD9TBL");
  public final static String deviceCatTable =   IMEnvBase.getEnv("DEVICECATTBL");

  public final static String studyTable =       IMEnvBase.getEnv("STUDYTBL");
  public final static String objectTable =      IMEnvBase.getEnv("OBJECTTBL");
  public final static String cacheTable         = IMEnvBase.getEnv("CACHETBL");
  public final static String reportTable =      IMEnvBase.getEnv("REPORTTBL");
  /**
   * The view names come from the base table names plus a suffix: if the report table resolves to
   * R, the main report view is R_Main. The object table works the same way, giving its _Object and
   * _Serie views.
   */
  public final static String reportView =       reportTable + "_Main";
  public final static String objectView =       objectTable + "_Object";
  public final static String serieView =        objectTable + "_Serie";

  /**
   * The two log views have fixed names and do not go through the environment, unlike the tables.
   */
  public final static String logView =          "LogView";
  public final static String logArchiveView =   "LogArchiveView";
  public final static String jobTable =         IMEnvBase.getEnv("JOBTBL");
  public final static String subjobTable =      IMEnvBase.getEnv("SUBJOBTBL");
  public final static String taskTable =        IMEnvBase.getEnv("TASKTBL");

  /**
   * Builds a new data source on every call and returns null for any layout type not matched below.
   * schLog, schOrder and schPatient compare the short form from LayoutPart.getShortLayoutType, so
   * suffixed variants match them; every other type must match exactly. In every branch, the first
   * argument of each addJoinTable call is the main table or a table joined earlier in that branch.
   * imSession may be null because only the pacsStudy branch reads it, and that branch checks for
   * null.
   */
  public static final DBLayoutDataSource getDefaultDBLDS(IMSession imSession, String layoutType)
  {
    DBLayoutDataSource layoutDS=null;
    if("schDevice".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, deviceTable, "0DID", null, layoutType);
      // The device layout joins the facility table through 0DFA, while the log and order graphs
      // join it through 0FID.
      layoutDS.addJoinTable(deviceTable, facilityTable, "0DFA");
      layoutDS.addJoinTable(deviceTable, devprocTable, "0EID");
      layoutDS.addJoinTable(devprocTable, procedureTable, "0HID");
      // Of the device layout's joined tables, only procedure and facility are marked not editable;
      // the devproc link table stays editable.
      layoutDS.setEditable(procedureTable, false);
      layoutDS.setEditable(facilityTable, false);
    }
    else if("schFacility".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, facilityTable, "0FID", null, layoutType);
    }
    else if("schInsurer".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, insurerTable, "0IID", null, layoutType);
    }
    else if("schLog".equals(LayoutPart.getShortLayoutType(layoutType)))
    {
      // Only the exact type schLog.Archive switches to the archive view; any other schLog variant
      // reads the live log view.
      String lTbl=logView;
      if("schLog.Archive".equals(layoutType))
      {
        lTbl=logArchiveView;
      }
      layoutDS=new DBLayoutDataSource(imSession, null, lTbl, "0LID", null, layoutType);
      layoutDS.addJoinTable(lTbl, orderTable, "0ZID");
      layoutDS.addJoinTable(lTbl, devprocTable, "0EID");
      layoutDS.addJoinTable(lTbl, deviceTable, "0DID");
      layoutDS.addJoinTable(lTbl, facilityTable, "0FID");
      layoutDS.addJoinTable(lTbl, procedureTable, "0HID");
      layoutDS.addJoinTable(lTbl, patientTable, "0PAI");
      layoutDS.addJoinTable(lTbl, insurerTable, "0IID");
      layoutDS.addJoinTable(lTbl, referrerTable, "0XID");
      layoutDS.addJoinTable(lTbl, ICD9Table, "09ID");
      layoutDS.addJoinTable(lTbl, studyTable, "SYUI");
    }
    else if(
       "schOrder".equals(LayoutPart.getShortLayoutType(layoutType))
       ||"schPrint".equals(layoutType)
      )
    {
      // Every schOrder variant and the exact type schPrint share this order-centred graph. It
      // reaches facility through devproc and device, and reaches insurer both through the order
      // insurer link and through the patient.
      layoutDS=new DBLayoutDataSource(imSession, null, orderTable, "0ZID", null, layoutType);
      layoutDS.addJoinTable(orderTable, patientTable, "0PAI");
      layoutDS.addJoinTable(orderTable, ICD9Table, "09ID");
      layoutDS.addJoinTable(orderTable, devprocTable, "0EID");
      layoutDS.addJoinTable(devprocTable, deviceTable, "0DID");
      layoutDS.addJoinTable(orderTable, procedureTable, "0HID");
      layoutDS.addJoinTable(deviceTable, facilityTable, "0FID");
      layoutDS.addJoinTable(orderTable, orderreferrerTable, "0YID");
      layoutDS.addJoinTable(orderreferrerTable, referrerTable, "0XID");
      layoutDS.addJoinTable(orderTable, orderinsurerTable, "0QID");
      layoutDS.addJoinTable(patientTable, patientinsurerTable, "0BID");
      layoutDS.addJoinTable(patientinsurerTable, insurerTable, "0IID");
      layoutDS.addJoinTable(procedureTable, interTable, "0RID");
      layoutDS.addJoinTable(procedureTable, procICD9Table, "0UID");
      layoutDS.addJoinTable(procedureTable, combprocTable, "0CID");

      // After these calls, the only tables not marked read-only are the order table and its two
      // link tables, orderreferrer and orderinsurer.
      layoutDS.setEditable(patientTable, false);
      layoutDS.setEditable(ICD9Table, false);
      layoutDS.setEditable(devprocTable, false);
      layoutDS.setEditable(deviceTable, false);
      layoutDS.setEditable(procedureTable, false);
      layoutDS.setEditable(facilityTable, false);
      layoutDS.setEditable(referrerTable, false);
      layoutDS.setEditable(patientinsurerTable, false);
      layoutDS.setEditable(insurerTable, false);
      layoutDS.setEditable(interTable, false);
      layoutDS.setEditable(procICD9Table, false);
      layoutDS.setEditable(combprocTable, false);
    }
    else if("schPatient".equals(LayoutPart.getShortLayoutType(layoutType)))
    {
      // The patient layout keeps the patient-insurer link editable and marks only the insurer
      // table read-only.
      layoutDS=new DBLayoutDataSource(imSession, null, patientTable, "0PAI", null, layoutType);
      layoutDS.addJoinTable(patientTable, patientinsurerTable, "0BID");
      layoutDS.addJoinTable(patientinsurerTable, insurerTable, "0IID");
      layoutDS.setEditable(insurerTable, false);
    }
    else if("schProcedure".equals(layoutType))
    {
      // The procedure layout leaves devproc, combproc, inter and procICD9 editable, and marks the
      // device and ICD9 tables read-only.
      layoutDS=new DBLayoutDataSource(imSession, null, procedureTable, "0HID", null, layoutType);
      layoutDS.addJoinTable(procedureTable, devprocTable, "0EID");
      layoutDS.addJoinTable(devprocTable, deviceTable, "0DID");
      layoutDS.addJoinTable(procedureTable, combprocTable, "0CID");
      layoutDS.addJoinTable(procedureTable, interTable, "0RID");
      layoutDS.addJoinTable(procedureTable, procICD9Table, "0UID");
      layoutDS.addJoinTable(procICD9Table, ICD9Table, "09ID");
      layoutDS.setEditable(deviceTable, false);
      layoutDS.setEditable(ICD9Table, false);
    }
    else if("schReferrer".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, referrerTable, "0XID", null, layoutType);
    }
    else if("schICD9".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, ICD9Table, "09ID", null, layoutType);
    }
    else if("schDevProc".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, devprocTable, "0EID", null, layoutType);
      layoutDS.addJoinTable(devprocTable, deviceTable, "0DID");
      layoutDS.addJoinTable(deviceTable, facilityTable, "0DFA");
    }
    else if("schCombProc".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, combprocTable, "0CID", null, layoutType);
    }
    else if("devicecat".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, deviceCatTable, "DCID", null, layoutType);
    }
    else if("pacsOrder".equals(layoutType))
    {
      // pacsOrder uses the same main table and key as pacsStudy, but with no joins at all.
      layoutDS=new DBLayoutDataSource(imSession, null, studyTable, "SYUI", null, layoutType);
    }
    else if("pacsStudy".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, studyTable, "SYUI", null, layoutType);

      List jTbls;
      jTbls=new Vector();
      jTbls.add("SYUI");
      jTbls.add("SRUI");
      // The series view is joined on two fields, SYUI and SRUI, through the list overload of
      // addJoinTable.
      layoutDS.addJoinTable(studyTable, serieView, jTbls);

      layoutDS.addJoinTable(serieView, objectView, "OBID");

      layoutDS.addJoinTable(objectView, reportTable, "RPID");

      layoutDS.addJoinTable(studyTable, reportView, "MRID");
      // The cache table is joined only for registered viewers, on SSUI plus WSID. Its SQL form is
      // replaced by a subquery that keeps only rows whose WSID equals the session's client ID,
      // passed through Helper.sqlEncode. The subquery is aliased back to the cache table's name,
      // so the join conditions still refer to it. For client ID c and cache table C this gives
      // (select * from C where WSID='c') as C.
      if(imSession!=null && imSession.isRegisteredViewer())
      {
        String dsTbl=null;
        dsTbl=cacheTable;
        jTbls=new Vector();
        jTbls.add("SSUI");
        jTbls.add("WSID");
        layoutDS.addJoinTable(studyTable, cacheTable, jTbls);
        layoutDS.setTableSqlform(cacheTable, "(select * from "+dsTbl+" where "+"WSID='"+Helper.sqlEncode(imSession.getClientID())+"') as "+dsTbl);
      }
      // With a scheduler license, the whole schOrder graph is hung under the study table through
      // 0ZID. setSubtreeReadonly is then applied once to the order table, the root of that group,
      // instead of the per-table setEditable calls used in the schOrder branch.
      if(TabBean.hasSchedulerLicense())
      {
        layoutDS.addJoinTable(studyTable, orderTable, "0ZID");
        layoutDS.addJoinTable(orderTable, patientTable, "0PAI");
        layoutDS.addJoinTable(orderTable, ICD9Table, "09ID");
        layoutDS.addJoinTable(orderTable, devprocTable, "0EID");
        layoutDS.addJoinTable(devprocTable, deviceTable, "0DID");
        layoutDS.addJoinTable(orderTable, procedureTable, "0HID");
        layoutDS.addJoinTable(deviceTable, facilityTable, "0FID");
        layoutDS.addJoinTable(orderTable, orderreferrerTable, "0YID");
        layoutDS.addJoinTable(orderreferrerTable, referrerTable, "0XID");
        layoutDS.addJoinTable(orderTable, orderinsurerTable, "0QID");
        layoutDS.addJoinTable(patientTable, patientinsurerTable, "0BID");
        layoutDS.addJoinTable(patientinsurerTable, insurerTable, "0IID");
        layoutDS.addJoinTable(procedureTable, interTable, "0RID");
        layoutDS.addJoinTable(procedureTable, procICD9Table, "0UID");
        layoutDS.addJoinTable(procedureTable, combprocTable, "0CID");
        layoutDS.setSubtreeReadonly(orderTable);
      }
    }
    else if("job".equals(layoutType))
    {
      // Each of the job, subjob and task layouts links its own table to the study table through
      // SYUI.
      layoutDS=new DBLayoutDataSource(imSession, null, jobTable, "1JII", null, layoutType);
      layoutDS.addJoinTable(jobTable, studyTable, "SYUI");
    }
    else if("subjob".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, subjobTable, "1SII", null, layoutType);
      layoutDS.addJoinTable(subjobTable, studyTable, "SYUI");
    }
    else if("task".equals(layoutType))
    {
      layoutDS=new DBLayoutDataSource(imSession, null, taskTable, "1TII", null, layoutType);
      layoutDS.addJoinTable(taskTable, studyTable, "SYUI");
    }
    return layoutDS;
  }

  /**
   * Returns the tables searched for the layout type, or null when the type is unmatched. That
   * includes schCombProc, which has no branch here even though getDefaultDBLDS builds a data
   * source for it. In every branch the first entry is the layout's main table. The lists do not
   * always equal the joined tables: the schLog list has no ICD9Table, and the schOrder list has
   * neither interTable nor combprocTable.
   */
  public static final String[] getTablesInLayout(IMSession imSession, String layoutType)
  {
    String[] table4Search;

    table4Search=null;
    if("schDevice".equals(layoutType))
    {
      table4Search=new String[] {deviceTable, facilityTable, devprocTable, procedureTable};
    }
    else if("schFacility".equals(layoutType))
    {
      table4Search=new String[] {facilityTable};
    }
    else if("schDevProc".equals(layoutType))
    {
      table4Search=new String[] {devprocTable, deviceTable, facilityTable};
    }
    else if("schInsurer".equals(layoutType))
    {
      table4Search=new String[] {insurerTable};
    }
    else if("schLog".equals(LayoutPart.getShortLayoutType(layoutType)))
    {
      String lTbl = logView;
      if("schLog.Archive".equals(layoutType))
      {
        lTbl = logArchiveView;
      }
      table4Search=new String[]
        {
          lTbl,
          orderTable,
          patientTable,
          devprocTable,
          deviceTable,
          facilityTable,
          procedureTable,
          referrerTable,
          insurerTable,
          studyTable
        };
    }
    else if(
       "schOrder".equals(LayoutPart.getShortLayoutType(layoutType))
       ||"schPrint".equals(layoutType)
      )
    {
      table4Search=new String[] {orderTable, patientTable, devprocTable, deviceTable, procedureTable,
                                 facilityTable, orderreferrerTable, referrerTable, patientinsurerTable,
                                 insurerTable, orderinsurerTable, ICD9Table,procICD9Table
                                };

    }
    else if("schPatient".equals(LayoutPart.getShortLayoutType(layoutType)))
    {
      table4Search=new String[]
      {
        patientTable, patientinsurerTable, insurerTable
      };
    }
    else if("schProcedure".equals(layoutType))
    {
      table4Search=new String[]
      {
        procedureTable, deviceTable, devprocTable, combprocTable, interTable, procICD9Table, ICD9Table
      };
    }
    else if("schReferrer".equals(layoutType))
    {
      table4Search=new String[]
      {
        referrerTable
      };
    }
    else if("schICD9".equals(layoutType))
    {
      table4Search=new String[]
      {
        ICD9Table
      };
    }
    else if("devicecat".equals(layoutType))
    {
      table4Search=new String[]
      {
        deviceCatTable
      };
    }
    else if("pacsOrder".equals(layoutType))
    {
      table4Search=new String[]{studyTable};
    }
    else if("pacsStudy".equals(layoutType))
    {
      // The list is built with the same registered-viewer and scheduler-license conditions that
      // getDefaultDBLDS applies to pacsStudy, so the two stay consistent for a given session and
      // license state.
      List tList;

      tList = new Vector();
      tList.add(studyTable);
      tList.add(serieView);
      tList.add(objectView);
      tList.add(reportTable);
      tList.add(reportView);
      if(imSession!=null && imSession.isRegisteredViewer())
      {
        tList.add(cacheTable);
      }
      if(TabBean.hasSchedulerLicense())
      {
        tList.add(orderTable);
        tList.add(patientTable);
        tList.add(ICD9Table);
        tList.add(devprocTable);
        tList.add(deviceTable);
        tList.add(procedureTable);
        tList.add(facilityTable);
        tList.add(orderreferrerTable);
        tList.add(referrerTable);
        tList.add(orderinsurerTable);
        tList.add(patientinsurerTable);
        tList.add(insurerTable);
        tList.add(interTable);
        tList.add(procICD9Table);
        tList.add(combprocTable);
      }

      table4Search=(String[])tList.toArray(new String[tList.size()]);
    }
    else if("job".equals(layoutType))
    {
      table4Search=new String[]
      {
        jobTable, studyTable
      };
    }
    else if("subjob".equals(layoutType))
    {
      table4Search=new String[]
      {
        subjobTable, studyTable
      };
    }
    else if("task".equals(layoutType))
    {
      table4Search=new String[]
      {
        taskTable, studyTable
      };
    }
    return table4Search;
  }
  /**
   * Yields null whenever getTablesInLayout does, which happens for unknown types and for
   * schCombProc.
   */
  public static final IMBaseFieldManager getDefaultFieldManager(IMSession imSession, String layoutType)
  {
    String[] tables;

    tables=getTablesInLayout(imSession, layoutType);
    if(tables==null)
    {
      return null;
    }
    return new IMBaseFieldManager(tables);
  }
  /**
   * Returns the first page registered in the layout's LayoutDescriptor. A null or unknown layout
   * type gives null instead of a descriptor lookup.
   */
  public static final String getDefaultPage(String layoutType)
  {
    if(layoutType !=null && LayoutDescriptor.getKnownLayoutTypes().contains(layoutType))
    {
      return LayoutDescriptor.getLD4LayoutType(layoutType).m_lpages.get(0);
    }
    return null;
  }
  /**
   * Prefers the default fields TableParams stores for the layout's first page. If the page or its
   * defaults are missing, it falls back to the field IDs of the default data source's ID fields,
   * and returns null if the type has no data source either.
   */
  public static final String[] getDefaultFields(String layoutType)
  {
    String[] fields;
    String defaultPage;
    DBLayoutDataSource dblds;
    List fldids;
    List fieldIDs;

    defaultPage = getDefaultPage(layoutType);
    if(defaultPage!=null)
    {
      fields=TableParams.getDefaultFields(defaultPage,null);
      if(fields!=null)
      {
        return fields;
      }
    }
    // Because the session is null here, the pacsStudy cache join is never added, while the
    // license-dependent scheduler joins still follow TabBean.hasSchedulerLicense().
    dblds = getDefaultDBLDS(null, layoutType);
    if(dblds!=null)
    {
      fldids = dblds.getIDField();
      fieldIDs = new Vector();
      for(Iterator iter = fldids.iterator(); iter.hasNext();)
      {
        FieldPointer fld = (FieldPointer)iter.next();
        fieldIDs.add(fld.m_sfieldID);
      }
      return (String[])fieldIDs.toArray(new String[0]);
    }
    return null;
  }
  /**
   * Returns -1 for a layout type that LayoutDescriptor does not know; otherwise it returns the
   * descriptor's list type.
   */
  public static int getListType(String layoutType)
  {
    if(!LayoutDescriptor.getKnownLayoutTypes().contains(layoutType))
    {
      return -1;
    }
    return LayoutDescriptor.getLD4LayoutType(layoutType).m_ilistType;
  }
  /**
   * Collects every known layout type whose search table list contains dsTbl, skipping the layout
   * that owns dsTbl. For example, with the patient table, its own layout is skipped while schOrder
   * and schLog are collected, and pacsStudy only when the scheduler license is present. If
   * getLD4Table finds no owner, sLType stays null and no type is skipped.
   */
  public static final Set<String> getLayoutTypesReferringTo(IMSession imSession, String dsTbl)
  {
    Set lTypes = new HashSet();

    LayoutDescriptor     objLD = LayoutDescriptor.getLD4Table(dsTbl);
    String sLType = null;
    if(objLD != null)
    {
      sLType = objLD.m_slayoutType;
    }

    for(Iterator iter = LayoutDescriptor.getKnownLayoutTypes().iterator(); iter.hasNext();)
    {
      String lType = (String)iter.next();
      if(lType.equals(sLType))
      {
        continue;
      }
      String[] tabs = getTablesInLayout(imSession, lType);
      if(tabs != null && Arrays.asList(tabs).contains(dsTbl))
      {
        lTypes.add(lType);
      }
    }
    return lTypes;
  }

  /**
   * Keeps the input order. Callers depend on this because they pair the i-th field ID with the
   * i-th entry of a RecordPointer's row IDs.
   */
  public static final List<String> getFieldIDs(List<FieldPointer> flds)
  {
    List<String> fieldIDs = new Vector();
    for(Iterator iter = flds.iterator(); iter.hasNext();)
    {
      FieldPointer fld = (FieldPointer)iter.next();
      fieldIDs.add(fld.m_sfieldID);
    }
    return fieldIDs;
  }

  /**
   * Builds a link to the first page of lType, filtered to the records that point at primarySrc.
   * lType must be a type getDefaultDBLDS knows, and at least one key field must exist, since
   * substring(1) only drops the leading ampersand of a non-empty buffer.
   */
  public static final String getLinkToReferrersOf
    (
      RecordPointer primarySrc,
      String lType,
      Properties addFields
    )
  {
    // These are the key fields through which lType's data source reaches the primary record's
    // table. Their positions must match primarySrc.m_rowIDs.
    List flds = getDefaultDBLDS(null, lType).getIDField(primarySrc.m_source.m_stable);
    List fieldIDs = getFieldIDs(flds);

    // Extra filters are appended after the key filters, in Properties key iteration order, with
    // each value URL-encoded.
    String add="";
    if(addFields != null)
    {
      for(Iterator iter = addFields.keySet().iterator(); iter.hasNext();)
      {
        String fname = (String)iter.next();
        add+="&qf_"+fname+"="+Helper.URLEncode(addFields.getProperty(fname));
      }
    }

    StringBuffer pks = new StringBuffer();
    for(int i=0; i<fieldIDs.size(); i++)
    {
      // For key fields A and B, row IDs 1 and 2, and an extra field X=y, the final link is
      // page?qf_A=1&qf_B=2&qf_X=y.
      pks.append("&qf_"+(String)fieldIDs.get(i)+"="+Helper.URLEncode(primarySrc.m_rowIDs.get(i)));
    }
    return LayoutDescriptor.getLD4LayoutType(lType).m_lpages.get(0)+"?"+pks.substring(1)+add;
  }

/**
* get records from search-lists of layoutType tables
* that refer to the originating records of primarySrc table.
* Additional search conditions are taken from addFields.
*/
  public static final Set<RecordPointer> getRecordsReferringTo(RecordPointer primarySrc, String lType, boolean rc,boolean rdo,Properties addFields) throws IMException
  {
    Set<RecordPointer> referrees=new HashSet();
    DBLayoutDataSource dblds;
    List flds,fields;
    TableParams tParams;
    TableDescriptor tDesc;
    IMSession imSession;

    // The data source is built against a new session with an empty regID, not against a session
    // supplied by the caller.
    imSession = new IMSession();
    imSession.regID = "";
    dblds = getDefaultDBLDS(imSession, lType);
    flds = dblds.getIDField(primarySrc.m_source.m_stable);
    fields=getFieldIDs(flds);

     //build table params
    tParams = new TableParams();
    Properties filters = new Properties();
    // Key fields are paired with the primary record's row IDs by position. Because putAll runs
    // afterwards, an extra field whose name matches a key field replaces that key filter.
    for(int i=0; i<fields.size(); i++)
    {
      filters.setProperty((String)fields.get(i),primarySrc.m_rowIDs.get(i));
    }
    if(addFields != null)
    {
      filters.putAll(addFields);
    }
    tParams.setFilters(filters);
    // The query selects the ID fields of the main layout. The same list is used again when reading
    // each row back, so each RecordPointer's row IDs follow the order of idFields.
    List<String> idFields = getFieldIDs(dblds.getIDField());
    tParams.setFields(idFields.toArray(new String[0]));
    tParams.setPageSize(0);
    tDesc=new TableDescriptor();
    tDesc.setTableParams(tParams);

    // rc and rdo are passed through to the result wrapper unchanged.
    DBLDSWrapperNatSqlResult src = new DBLDSWrapperNatSqlResult(tDesc, dblds, DBLDSWrapperNatSqlResult.SQL_11_MODE, rc,rdo);
    // Each row becomes a pointer into the data source's main table. Pointers that are equal under
    // RecordPointer.equals are stored once, and a query with no rows yields an empty set.
    while(src.next())
    {
      referrees.add(new RecordPointer(dblds.getMainTable(), src.getFldsVal(idFields,null)));
    }
    return referrees;
  }
}
