/*
 * Builds a row set capped by a limit by merging the local SQL query result with results fetched
 * from remote devices, then either caches it as a text file or streams it to a Writer. collect()
 * chooses the sources. Without a Dotcom config it uses the local source plus one remote per Target
 * row of TYPE C or P. With a config it uses self plus the other archive servers, mapped to their
 * route names and deduplicated. In both cases m_peer is left out, and the sources go to
 * LimitedMergeResult with SYUI as the unique field. createTextFile stores completeness in the
 * metadata, and readContent restores it into m_isComplete.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Merges local SQL results with remote info obtained via Dotcom's query call
 * 
 * This class is useful for Limited querys
 */
@Deprecated
public class DotcomResult extends TextFileResult implements Limited {
    /**
     * Device ID that is left out of the remote sources; null leaves none out.
     */
    String m_peer = null;
    /**
     * Row limit handed to the local LimitedSQLResult; remote sources use their own configured
     * limits instead.
     */
    int m_limit;
    /**
     * Set from the merged result by createTextFile, or from the "IsComplete" metadata by
     * readContent.
     */
    boolean m_isComplete = false;

    /**
     * Unique field list given to every LimitedMergeResult built by collect().
     */
    private static String[] m_uniqueFields = { "SYUI" };

    /**
     * m_peer stays null here, so no device is left out of the remote sources.
     */
    public DotcomResult(TableDescriptor tableDescriptor, int limit) {
        super(tableDescriptor);
        m_limit = limit;
        DEBUG("DotcomResult::DotcomResult(descriptor, " + limit + ")");
        // Called after m_limit is assigned, so the limit is already set during initialisation.
        objectInit();
    }

    public DotcomResult(TableDescriptor tableDescriptor, int limit, String peer) {
        super(tableDescriptor);
        m_peer = peer;
        m_isComplete = false;
        m_limit = limit;
        DEBUG("DotcomResult::DotcomResult(descriptor, " + limit + ", " + peer + ")");
        objectInit();
    }

    public DotcomResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, int limit) {
        super(fieldManager, tableParams, requiredFields);
        m_limit = limit;
        DEBUG("DotcomResult::DotcomResult(fieldManager, tableParams, requiredFields, " + limit + ")");
        objectInit();
    }

    public boolean isComplete() {
        return m_isComplete;
    }

    public int getLimit() {
        return m_limit;
    }

    @Override
    protected boolean checkTextFile() {
        // A cached file is reused only if the base check passes and the filter and sort checks
        // also pass.
        return super.checkTextFile() && isFilteredCorrectly() && isSortedCorrectly();
    }

    @Override
    protected boolean createTextFile() {
        // Reset first so that a failed collect() leaves the result marked incomplete.
        m_isComplete = false;
        LimitedMergeResult result = collect();
        // Null means collect() caught an exception; no file is written.
        if (result == null)
            return false;

        Vector rows = new Vector();
        while (result.next()) {
            // Each row keeps the column order of m_fields.
            String[] row = new String[m_fields.length];
            for (int i = 0; i < m_fields.length; i++) {
                row[i] = result.getValue(m_fields[i]);
            }
            rows.add(row);
        }
        // Read only after the merge has been fully iterated.
        m_isComplete = result.isComplete();
        m_content = (String[][]) rows.toArray(new String[0][]);
        // Stored as the text "true" or "false", which readContent compares against "true".
        m_metaData.setMetaValue("IsComplete", m_isComplete + "");
        m_metaData.setFields(m_fields);
        if (null != m_tableParams.getSort())
            m_metaData.setSorts(m_tableParams.getSort());
        if (null != m_tableParams.getFilters())
            m_metaData.setFilters(m_tableParams.getFilters());
        writeContent(); // Rewriting the file
        return true;
    }

    @Override
    protected void readContent() {
        super.readContent();
        if (m_metaData != null) {
            // Any value other than exactly "true", including a missing entry, gives false.
            m_isComplete = "true".equals(m_metaData.getMetaValue("IsComplete"));
        }
    }

    /**
     * Writes a first line "&ISCOMPLETE=<bool>", then one line per row, for example "&A=x&B=y" for
     * fields {A, B} with the URL-encoded values x and y; writes nothing if collect() fails.
     */
    public void writeFor(Writer wr) throws IOException {
        LimitedMergeResult result = collect();
        if (result == null)
            return;
        String[] fields = getFields(m_tableParams.getFields());

        // The first row is fetched before isComplete() is read for the header line.
        boolean hasValue = result.next();
        wr.write("&ISCOMPLETE=" + result.isComplete() + "\n");
        while (hasValue) {
            for (int i = 0; i < fields.length; i++) {
                String value = result.getValue(fields[i]);
                wr.write("&" + fields[i] + "=" + Helper.URLEncode(value));
            }
            wr.write("\n");
            hasValue = result.next();
        }
        DEBUG(result.getDebug() + "");
    }

    /**
     * Merges the local result with the results of the remote servers.
     * 
     * @return the merged result, or null on any error
     */
    LimitedMergeResult collect() {
        Vector resultVector = new Vector();
        try {
            DotcomConfig dotcomConfig = DotcomConfig.getConfig();

            if (dotcomConfig == null) {
                // With a peer set, the extra placeholder keeps that device out of the Target rows.
                String peerWhere = (m_peer == null) ? "" : " and ID != ?";
                // The local source is added before any remote.
                resultVector.add(new LimitedSQLResult(m_fieldManager, m_tableParams, m_requiredFields, m_limit));
                String query = "select ID from Target where (TYPE='C' or TYPE='P')" + peerWhere;
                PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
                try {
                    if (m_peer != null)
                        ps.setString(1, m_peer);
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            String remote = rs.getString("ID");
                            // Each remote gets the retrieve limit from its own DeviceConfig, not
                            // m_limit.
                            int limit = (new DeviceConfig(remote)).getQueryRetrieveLimit();
                            resultVector.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, remote,
                                    limit));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            } else {
                // The set merges archive servers that map to the same route name into one remote
                // source.
                Set peerSet = new HashSet();
                // self is on the list plus the peer, add peerSet
                for (String device : dotcomConfig.getArchiveServers()) {
                    if (device.equals(dotcomConfig.getSelfId()))
                        resultVector.add(new LimitedSQLResult(m_fieldManager, m_tableParams, m_requiredFields, m_limit));
                    else {
                        // dealing with a peer
                        device = dotcomConfig.getServerNameTowards(device);
                        // The comparison uses the mapped route name, so m_peer must be given in
                        // that form to be left out.
                        if (m_peer == null || !m_peer.equals(device))
                            peerSet.add(device);
                    }
                }
                Iterator <String> itr = peerSet.iterator();
                while (itr.hasNext())
                {
                    String remote = itr.next();
                    int limit = (new DeviceConfig(remote)).getQueryRetrieveLimit();
                    resultVector.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, remote,
                            limit));
                }
            }
        } catch (SQLException sqlex) {
            return null;
        } catch (IMException imex) {
            return null;
        } catch (Throwable t) {
            return null;
        }
        Result[] resultArray = (Result[]) resultVector.toArray(new Result[0]);
        return new LimitedMergeResult(resultArray, m_fieldManager, m_tableParams, m_uniqueFields);
    }

    /**
     * Always false.
     */
    public boolean isPostLimit() {
        return false;
    }

}
