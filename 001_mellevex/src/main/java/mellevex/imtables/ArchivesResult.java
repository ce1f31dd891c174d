/*
 * Builds an archive search result by merging several sources into one LimitedMergeResult, with
 * SYUI passed as the unique field. collect() picks the sources either from DotcomConfig or, when
 * there is none, from the device-service and Target tables, and it returns null on any failure.
 * createTextFile() drains that merge into m_content plus metadata. The metadata includes an
 * IsComplete flag, which readContent() restores when a cached file is read back. writeFor()
 * streams the merge straight to a writer instead. The field manager must be an
 * ArchivesFieldManager because source selection reads its mode.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchivesResult extends TextFileResult implements Limited {
    String m_peer;
    boolean m_isComplete;
    /**
     * Passed as the unique fields to every LimitedMergeResult built here, and the same key
     * getIDFields() reports.
     */
    private static String[] m_uniqueFields = new String[]{"SYUI"};
    /**
     * Enumerates the source values that collect() walks when a DotcomConfig exists.
     */
    static final IMTypeRSRC m_sources = new IMTypeRSRC();

    public ArchivesResult(TableDescriptor tableDescriptor, String peer)
    throws IMException {
        super(tableDescriptor);

        m_peer = peer;
        m_isComplete = false;
        m_cleanupOnClose = false;

        // Checked here because collectWithoutDotcomConfig() casts m_fieldManager to
        // ArchivesFieldManager to read the mode.
        if (!(m_fieldManager instanceof ArchivesFieldManager)) {
            throw new IMException("ArchivesResult requires ArchivesFieldManager to be assigned!!");
        }
        objectInit();
        DEBUG("ArchivesResult::ArchivesResult objectInit() returned");
    }


    public ArchivesResult(ArchivesFieldManager fieldManager, TableParams tableParams,
            String[] requiredFields, boolean cleanupOnClose) {        
            // The parameter type already guarantees an ArchivesFieldManager; cleanupOnClose is
            // later handed to the QRResult sources built in collect().
            super(fieldManager, tableParams, requiredFields);
            m_peer = null;
            m_isComplete = false;
            m_cleanupOnClose = cleanupOnClose;
            DEBUG("ArchivesResult::ArchivesResult(fieldManager, tableParams, requiredFields)");
            objectInit();
    }

    public boolean isComplete() {
        return m_isComplete;
    }

    public int getLimit() {
        return -1;
    }

    protected boolean checkTextFile() {
        // A cached file is reused only if the parent accepts it and it was made with the current
        // filters and sort.
        return (super.checkTextFile() && isFilteredCorrectly() && isSortedCorrectly());
    }

    protected boolean createTextFile() {
        // Reset first so that a failed collect leaves the result marked incomplete.
        m_isComplete = false;
        DEBUG("ArchivesResult::createTextFile()");

        // get results
        LimitedMergeResult mergeResult = collect();
        if (mergeResult == null) {
        	DEBUG("ArchivesResult::createTextFile() mergeResult is null");
            return false;
        }

        // read result
        Vector records = new Vector();
        // Each record holds the values in m_fields order, one array per merged row.
        while (mergeResult.next()) {
            String[] r = new String[m_fields.length];
            for (int i = 0; i < m_fields.length; i++) {
                r[i] = mergeResult.getValue(m_fields[i]);
            }
            records.add(r);
        }

        // check if result is complete or not
        m_isComplete = mergeResult.isComplete();

        // close result to free resources
        DEBUG("MergeResult::DEBUG: \n" + mergeResult.getDebug());
        mergeResult.close();

        // compose data string
        m_content = (String[][]) records.toArray(new String[0][]);

        // compose meta data string
        m_metaData.setMetaValue("IsComplete", m_isComplete + "");
        m_metaData.setFields(m_fields);
        if (null != m_tableParams.getSort()) {
            m_metaData.setSorts(m_tableParams.getSort());
        }
        if (null != m_tableParams.getFilters()) {
            m_metaData.setFilters(m_tableParams.getFilters());
        }
        writeContent();
        return true;
    }

    protected void readContent() {
        super.readContent();
        if (m_metaData != null) {
            // A missing IsComplete value yields false.
            m_isComplete = "true".equals(m_metaData.getMetaValue("IsComplete"));
        }
    }

    public void writeFor(Writer out) throws IOException {
        // get results
    	LimitedMergeResult mergeResult = collect();
        if (mergeResult == null) return;
	// read meta data
	String[] fields = getFields(m_tableParams.getFields());
        try {
        // The first next() runs before ISCOMPLETE is written, so the flag reflects the merge after
        // its first row has been fetched.
        boolean moreData = mergeResult.next();
	// write query options and meta data
	out.write("&ISCOMPLETE=" + mergeResult.isComplete() + "\n");

	// write field value pairs
        while (moreData) {
            for (int i = 0; i < fields.length; i++) {
                String value = mergeResult.getValue(fields[i]);
                // Each row becomes one line of &FIELD=value pairs with URL-encoded values; with
                // fields SYUI and NAME, a row gives a line like &SYUI=1.2.3&NAME=Doe.
                out.write("&" + fields[i] + "=" + Helper.URLEncode(value));
            }
            out.write("\n");
            moreData = mergeResult.next();
        }

        // debug output
        DEBUG(mergeResult.getDebug());
        } finally {
            // Closed in finally so the sources are released even when writing fails.
            mergeResult.close();
        }
    }

    /**
     * Used when there is no DotcomConfig. Unless the mode is QR_ARCHIVES, the local database is
     * queried. Unless the mode is EP_ARCHIVES, each device with QR_P is
     * queried. AUTORETRIEVES keeps only devices that also have ARtv. Every Target of type C or P
     * except m_peer is added as well.
     */
    LimitedMergeResult collectWithoutDotcomConfig() throws SQLException {
    	DEBUG("ArchivesResult::collectWithoutDotcomConfig()");
        Vector collectButtons = new Vector();
        int mode = ((ArchivesFieldManager) m_fieldManager).getMode();
        if (mode != ArchivesFieldManager.QR_ARCHIVES) {
            // The local table is queried with getFields(m_fields) and the limit of
            // DeviceConfig(null), while device and peer sources get m_requiredFields.
            collectButtons.add(new LimitedSQLResult(m_fieldManager, m_tableParams,
                    getFields(m_fields), new DeviceConfig(null).getQueryRetrieveLimit()));
        }
        if (mode != ArchivesFieldManager.EP_ARCHIVES) {            
        	String devicesSqlQuery;
            if (mode == ArchivesFieldManager.AUTORETRIEVES) {
                // The self-join keeps only devices that offer both ARtv and QR_P.
                devicesSqlQuery = 
                	"select distinct a.DEVICE as DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " as a, " + 
                	IMEnvBase.getEnv("DEVSERVTBL") + " as b " +
                	"where a.SERVICE='ARtv' AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'";
            } else {
                devicesSqlQuery = 
            		"select distinct DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where SERVICE='QR_P'";
            }
            PreparedStatement devicesStatement = IMEnv.getDB().prepareStatement(devicesSqlQuery);
            try {
            ResultSet devices = devicesStatement.executeQuery();
            while (devices.next()) {
                String device = devices.getString("DEVICE");
                int limit = new DeviceConfig(device).getQueryRetrieveLimit();
                collectButtons.add(new QRResult(m_fieldManager, m_tableParams,
                        m_requiredFields, device, limit));
            }
            devices.close();
            } finally {
                devicesStatement.close();
            }
        }
        // The peer to exclude, if any, is bound as a parameter so that it is not added as a remote
        // source.
        String where = m_peer == null ? "" : " and ID != ?";
	String queryString = "select ID from Target where (TYPE='C' or TYPE='P')" + where;
        PreparedStatement statement = IMEnv.getDB().prepareStatement(queryString);
        try {
        if (m_peer != null) {
            statement.setString(1, m_peer);
        }
        ResultSet result = statement.executeQuery();
        while (result.next()) {
            // Every source carries its own query-retrieve limit, read from DeviceConfig for its
            // ID.
            int limit = new DeviceConfig(result.getString("ID")).getQueryRetrieveLimit();
            collectButtons.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields,
                    result.getString("ID"), limit));
        }
        result.close();
        } finally {
            statement.close();
        }
        Result[] results = (Result[]) collectButtons.toArray(new Result[0] );
        DEBUG("DotcomResult::collectWithoutDotcomConfig()  RemoteLimitedResult creates LimitedMergeResult("+ results.length +")");
        LimitedMergeResult mergeResult = new LimitedMergeResult(results, m_fieldManager, m_tableParams, m_uniqueFields);
        DEBUG("MergeResult::DEBUG: \n" + mergeResult.getDebug());

        return mergeResult;
    }
    
    protected List<String> getHiddenFields() {
    	List<String>hiddenFields = super.getHiddenFields();
    	// RSRC is hidden from display, in line with ArchivesFieldManager.isSortable, which rejects
    	// sorting on it.
    	hiddenFields.add("RSRC");
		return hiddenFields;
	}

    LimitedMergeResult collect() {
        Vector collectButtons = new Vector();
        // look if there are configured archives
        DotcomConfig dc = DotcomConfig.getConfig(); 
        DEBUG("ArchivesResult::collect()");
        // Any exception from the table-driven collection, checked or not, makes collect() return
        // null, so createTextFile() reports failure and writeFor() writes nothing.
        if (null == dc) {
        	DEBUG("ArchivesResult::collect()   There is no Dotcom Configuration");
        	try {
				return collectWithoutDotcomConfig();
			} catch (SQLException e) {
				return null;
			} catch (Throwable e) {
				return null;
			}
        } else {			
			DEBUG("ArchivesResult::collect()   Dotcom Configuration exists");
			HashSet remotePeers = new HashSet();
			// add remote query
			try {
				String selfId = dc.getSelfId();
				String filterSqlExpr = null;
				try {
					// Missing filters, including a null filter map, leave filterSqlExpr null so
					// that every source is queried.
					filterSqlExpr = m_tableParams.getFilters().getProperty("RSRC");
				} catch (Throwable e) {
				}
				DEBUG("ArchivesResult::collect()   Source Pattern: "+ filterSqlExpr);
				String[] ROs = m_sources.enumValues((IMFieldManager) m_fieldManager);
				for (int r = 0; r < ROs.length; r++) {
					DEBUG("ArchivesResult::collect()   Archive #"+r+" : "+ ROs[r]);
					// Sources that do not match the RSRC filter are skipped.
					if (null == filterSqlExpr || ((IMFieldManager) m_fieldManager).isMatching("RSRC", filterSqlExpr, ROs[r], false)) {
						// A source equal to selfId is the local archive and is read by SQL.
						if (ROs[r].equals(selfId)) {
							DEBUG("ArchivesResult::collect()   Local Archive");
							// local sql query
							int limit = new DeviceConfig(selfId).getQueryRetrieveLimit();
							collectButtons.add(new LimitedSQLResult(m_fieldManager, 
									m_tableParams, getFields(m_fields), limit));
						} else {			
							int delim = ROs[r].indexOf("@");			    
							// A source without an @ part is reached through the server that
							// getServerNameTowards returns, and that server is added only when it
							// is not m_peer.
							if (delim == -1) {
								// source without server part
								String ro = dc.getServerNameTowards(ROs[r]);
					    		DEBUG("ArchivesResult::collect()   Add peer"+ ro);
								if (m_peer == null || false == m_peer.equals(ro)) {
									remotePeers.add(ro);
								}
							} else {
								// check if it is connected to the local server
								String end = selfId;
								// For selfId S1, a source DEV@S1 becomes a QRResult on device DEV,
								// while DEV@S2 is routed to getServerNameTowards("S2").
								if (ROs[r].endsWith("@" + end)) {
						        	DEBUG("ArchivesResult::collect()   connected to the local server");
									String device = ROs[r].substring(0, delim);
									int limit = new DeviceConfig(device).getQueryRetrieveLimit();
									QRResult rs = new QRResult(m_fieldManager, m_tableParams, 
											m_requiredFields, device, limit);
									// Propagates this result's cleanup setting to the device
									// query.
									rs.setCleanupOnClose(m_cleanupOnClose);
									collectButtons.add(rs);
								} else {
						        	DEBUG("ArchivesResult::collect()   connected to other dotcom server");
									String ro = dc.getServerNameTowards(ROs[r].substring(delim + 1));
									if (m_peer == null || !m_peer.equals(ro)) {
										remotePeers.add(ro);
									}
								}
							}
						}
					} else {
			        	DEBUG("ArchivesResult::collect()   Is not queried");
					}
				}			
				// remotePeers is a set, so several sources behind the same server yield a single
				// RemoteLimitedResult.
				Iterator it = remotePeers.iterator();
				while (it.hasNext()) {
					String peerId = (String) it.next();
					int limit = new DeviceConfig(peerId).getQueryRetrieveLimit();
					collectButtons.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, peerId, limit));
				}				          
			} catch (SQLException e) {
				return null;
			} catch (IMException e) {
				return null;
			} catch (Throwable e) {
				return null;
			}
			Result[] results = (Result[]) collectButtons.toArray(new Result[0] );
			DEBUG("DotcomResult::collect()  RemoteLimitedResult creates LimitedMergeResult("+ results.length +")");
			LimitedMergeResult mergeResult = new LimitedMergeResult(results, m_fieldManager, m_tableParams, m_uniqueFields);
			DEBUG("MergeResult::DEBUG: \n" + mergeResult.getDebug());
			return mergeResult;
		}	
    }

    public String[] getIDFields() {  
        // Same key as m_uniqueFields.
        return new String[]{"SYUI"};
    }

    public boolean isPostLimit() {
        return false;
    }
}
