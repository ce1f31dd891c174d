/*
 * Runs the inherited native-SQL result, but first makes a remote call to a TaskInfo object looked
 * up in the RMI registry on 127.0.0.1. The call passes the requested fields that the main table
 * has as columns, the sub-type, the queue filter and the job ID. m_success is public and reports
 * whether that remote call succeeded; it is reset on each generateResult call.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.taskd.TaskInfo;
import mellevex.util.Helper;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Result for Tasks Tables
 */

public class TasksResult extends DBLDSWrapperNatSqlResult {

    /**
     * Public field for success status
     */
    public boolean m_success;

    /**
     * The job ID in String
     */
    private String m_jobID;
    
    /**
     * The sub-type in String
     */
    private String m_subType;

    /**
     * Constructor
     *
     * @param descriptor The Result Table Descriptor
     * @param ds The result source
     * @param subType The sub-type
     * @param jobID The job ID
     * @throws IMException Thrown by the super class
     */
    public TasksResult(TableDescriptor descriptor, DBLayoutDataSource ds, String subType, String jobID) throws IMException {
        super(descriptor,ds);
        m_subType = subType;
        m_success = true;
        m_jobID = jobID;
    }

/**
 * The table rows are produced by super.generateResult() whether or not the remote call worked, so
 * a false m_success can sit beside a normal result.
 */
protected boolean generateResult() {
    // This is null when no 1QUE filter is set, and is then passed on as null.
    String filterQueueName = m_descriptor.getFilters().getProperty("1QUE");
    // This parse is outside the try, so a missing or non-numeric RMIREGISTRY_PORT throws out of
    // generateResult instead of setting m_success to false.
    int port = Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
    Helper.DEBUG("JobWrite: subtype:"+m_subType+" Port:"+port+" Filter:"+filterQueueName);
    try {
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
        TaskInfo tFunctions = (TaskInfo) (registry.lookup("EradTaskInfo"));
        Set dbset = IMBaseFieldManager.getColidSet(m_dataSource.getMainTable());
        List fieldlist = new ArrayList();
        // The set removes duplicates between descriptor fields and required fields, so fields
        // reach writeInfo in HashSet order, not descriptor order.
        Set fieldset = new HashSet();
        fieldset.addAll(Arrays.asList(m_descriptor.getFields()));
        if (m_requiredFields!=null)
            fieldset.addAll(Arrays.asList(m_requiredFields));
        Iterator iter = fieldset.iterator();
        while (iter.hasNext()) {
           String f = (String)iter.next();
           if (dbset.contains(f)) 
              fieldlist.add(f);
        }
        String fields[] = (String[]) fieldlist.toArray(new String[0]);
        m_success = tFunctions.writeInfo(fields, m_subType, filterQueueName, m_jobID);
        } catch (Exception e) {
           Helper.ERRORLOG("generateResult exception:"+Helper.throwable2String(e));
           m_success = false;
        }
    return super.generateResult(); 
 }


}
