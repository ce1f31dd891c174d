package mellevex.scheduler;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * <p>Title: LooseMatching</p>
 *
 * <p>Description: Loose matching queries to resolve patients or studies</p>
 *
 *
 */
public class LooseMatching {

    // reference to the appropriate config file
    File m_configFile;

    // last time (millis) that the config file was used
    long m_configFileTime;

    // 2-dim array containing based on the parsed config file
    String[][] m_queryFields;

    // names of the fields which are displayed as result of the query
    String[] m_displayFields;

    // ID fields of the query results
    String m_IDField;

    // clause which is added to the query (and clause),
    // if there are any fields specified in the config file
    String m_plusAndClause = "";

    // tables which are naturally-left-joined
    String[] m_plusTables = null;

    /**
     * initializes the config file
     * looks if there are customized config file in
     * $CONF/<configName> otherwise defaul config file
     * $SCHEDULER_HOME/cfg/<configName> is used
     * @param configPath the path of the config file if only the configName
     * is recevied.
     * @param defaultPath  is the path of the default config file
     */
    private void initMatching(String configPath, String defaultPath) {
        // init
        m_configFile = null;
        // Clearing the parsed fields makes the next checkConfig() parse the file regardless of its
        // timestamp.
        m_configFileTime = 0;
        m_queryFields = null;

        // use the customized config file if it exists, otherwise the default one
        if ((configPath != null)) {
            // The customized file is used only if it exists. The default file is not checked here;
            // if it is missing, parsing fails and the configuration counts as not loaded.
            m_configFile = new File(configPath);
            if (!m_configFile.exists())
                m_configFile = new File(defaultPath);
        }
    }

    /**
     * initializes the object
     * @param configName the filename of the config file
     * @param displayFields names of the fields which are displayed within the results
     * @param IDField field which is used to identify the query-result-objects
     * @param plusAndClause is an AND clause which is added to every query input
     * @param plusTables tables which are naturally-left-joined during query
     */
    public LooseMatching( String configName,
                          String[] displayFields, String IDField,
                          String plusAndClause, String[] plusTables ) {
        // set parameter for the query
        m_displayFields = displayFields;
        // The three-argument constructor passes "" and null here, meaning no extra AND clause and
        // no joins.
        m_IDField = IDField;
        m_plusAndClause = plusAndClause;
        m_plusTables = plusTables;

        // initialize the config file-name
        String defaultPath = IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg/" + configName;
        // A file of the same name under CONF takes precedence over the one under
        // SCHEDULER_HOME/cfg.
        String path = IMEnvBase.getEnv("CONF") + "/" + configName;
        initMatching(path, defaultPath);
    }

    /**
     * initialize the object
     * @param configName the filename of the config file
     * @param displayFields names of the fields which are displayed within the results
     * @param IDField field which is used to identify the query-result-objects
     */
    public LooseMatching( String configName, String[] displayFields, String IDField ) {
        this( configName, displayFields, IDField, "", null );
    }

    /**
     * parses the given file into a 2-dim-array.
     * each line of the file is piped to one of the 1-dim-arrays
     * @param file is the file which is to parse
     * @return the parsed file in 2-dim-array-format
     */
    private String[][] parseConfigFile(File file) {
        // variables
        String[][] output = null; // return
        BufferedReader br = null;

        try {
            // read the file
            br = new BufferedReader(new FileReader(file));
            String line = null;
            Vector v = new Vector();
            // Each line with at least one token becomes one query: the comma-separated field names
            // must all have a form value. For example, "A,B" gives {"A","B"}. Tokens are not
            // trimmed, and empty lines or lines of only commas are skipped.
            while ( null != (line = br.readLine()) ) {
                // tokenize the line and fill it into an array
                StringTokenizer st = new StringTokenizer(line, ",");
                int length = st.countTokens();
                if ( length > 0 ) {
                    int i = 0;
                    String[] tmp = new String[length];
                    while ( st.hasMoreTokens() )
                        tmp[i++] = st.nextToken();
                    v.add(tmp);
                }
            }

            // convert the vector to a 2-dim-array
            if ( !v.isEmpty() )
                output = (String[][]) v.toArray(new String[0][]);
        } catch ( IOException e ) {
            // A missing file throws FileNotFoundException, which is an IOException and lands here.
            output = null;
        } finally {
            try {
                if ( br != null )
                    br.close();
            } catch ( IOException e ) {}
        }

        // return
        return output;
    }

    /**
     * checks and loads the current configuration
     * @return true if the current configuration is valid and loaded; else false
     */
    private boolean checkConfig() {
        // parse the config file if it is not already done
        boolean reparse = (m_configFile != null);
        // Parse when nothing is loaded yet (or the last parse failed), or when the file's
        // modification time is newer than the one stored at the last parse.
        if ( reparse && ( m_queryFields != null ))
            reparse = ( m_configFile.lastModified() > m_configFileTime );

        // reparse?
        if ( reparse ) {
            m_queryFields = parseConfigFile(m_configFile);
            // This stores the file's lastModified value, not the current time. A failed parse
            // leaves m_queryFields null, so the next call tries again.
            m_configFileTime = m_configFile.lastModified();
        }

        // DEBUG!!!
        if ( m_queryFields == null ) {
            Helper.DEBUG( "LooseMatching", "queryFields: NULL" );
        } else {
            Helper.DEBUG( "LooseMatching", "queryFields length: " + m_queryFields.length);
        }

        // return true if queryFields are not null
        return ( m_queryFields != null );
    }

    /**
     * creates a query and-clause for the given fields by using the values in theForm
     * @param fields fields which are used to form the query and-clause
     * @param theForm data from the form which holds the form values
     * @return the query and-clause for the given fields as a string
     */
    private String createAndClause(String[] fields, IMRequest theForm) {
        // Placeholder values are collected into a throwaway vector, so this overload returns only
        // the clause text.
        return createAndClause(fields, theForm, new Vector());
    }

    /**
     * creates a query and-clause with placeholders for the given fields
     * @param fields fields which are used to form the query and-clause
     * @param theForm data from the form which holds the form values
     * @param values is filled with the values bound to the placeholders
     * @return the query and-clause for the given fields as a string
     */
    private String createAndClause(String[] fields, IMRequest theForm, Vector values) {
        String output = "";
        String value = null;
        // Every field of the line needs a value. One missing value discards the clause built so
        // far and the collected values, keeping placeholders and values in step.
        for ( int i = 0; i < fields.length; i++ ) {
            // DEBUG
            Helper.DEBUG("LooseMatching", "createAndClause, field: " + fields[i]);

            // get the value
            value = theForm.getVal(fields[i]);

            // DEBUG
            Helper.DEBUG("LooseMatching", "createAndClause, value: " + value);

            // if value is empty/not available
            if (( value == null ) || ( "".equals(value) )) {
                output = "";
                values.clear();
                return output;
            }

            // create and-clause
            if ( i != 0 )
                output += " AND ";
            // The field id is mapped to its database column and the value is bound later. For
            // example, fields {A,B} give "colA=? AND colB=?" with values [vA, vB].
            output += IMBaseFieldManager.staticGetDbName(fields[i]) + "" + "=?";
            values.add(value);
        }

        // add additional and clause
        if ( !"".equals(m_plusAndClause) ) {
            if (! "".equals(output) )
                output += " AND ";
            output += m_plusAndClause;
        }

        // return
        return output;
    }

    /**
     * retrieves candidate objects from database
     * @param theForm data from the form which holds the form values
     * @param tableName name of the table to be searched
     * @param fields fields which give the where-clause
     * @return a query as a string
     */
    private String createQuery( IMRequest theForm, String tableName, String[] fields) {
        // The bound values are discarded, as in the two-argument createAndClause.
        return createQuery(theForm, tableName, fields, new Vector());
    }

    /**
     * retrieves candidate objects from database
     * @param theForm data from the form which holds the form values
     * @param tableName name of the table to be searched
     * @param fields fields which give the where-clause
     * @param values is filled with the values bound to the query placeholders
     * @return a query as a string
     */
    private String createQuery( IMRequest theForm, String tableName, String[] fields, Vector values) {
        // if fields parameter is not available, simply return null :o)
        if (fields == null)
            return null;

        // try to create the query-stmt
        try {
            // DEBUG!!!
            Helper.DEBUG("LooseMatching", "createQuery, tableName: " + tableName);

            // get the andClause for the createQuery-method
            String andClause = createAndClause(fields, theForm, values);

            // return null if andClause is not working
            if ("".equals(andClause))
                return null;

            // create the query
            String query = "select * from " + tableName;
            // Natural joins match on all columns of the same name, in the order of m_plusTables.
            if (m_plusTables != null) {
                for (int i = 0; i < m_plusTables.length; i++) {
                    query += " natural left join " + m_plusTables[i];
                }
            }

            query += " where " + andClause;
            return query;
        } catch ( Throwable t ) {
            Helper.DEBUG("EXCEPTION in LooseMatching.createQuery:", t.toString());
            return null;
        }
    }

    /**
     * adds data from the query-result (sted in the query) into the
     * vectors pointed to by the parameters
     * NOTE: id field contains the value of idField (see idField below)
     *       display field contains the value of the fields in displFields array
     * The data of the query result (displFields) and the value of the
     * idField are returned in the arguments "displ" and "id".
     * @param query string data which holds the query
     * @param displ a vector which is filled with data from displayFields from
     *              the query-result
     * @param id a vector which is filled with data from idField from
     *               the query-result
     */
    private void addQueryResultToVector( String query,
                                         Vector displ, Vector id  ) {
        // No values are bound, so this only suits queries without placeholders.
        addQueryResultToVector(query, new Vector(), displ, id);
    }

    /**
     * adds data from the query-result into the given vectors
     * @param query string data which holds the query
     * @param values values bound to the placeholders of the query
     * @param displ a vector which is filled with data from displayFields
     * @param id a vector which is filled with data from idField
     */
    private void addQueryResultToVector( String query, Vector values,
                                         Vector displ, Vector id  ) {
        PreparedStatement pStmt = null;
        try {
            // get the data from one query
            pStmt = IMEnv.getDB().prepareStatement(query);
            // JDBC parameters are 1-based and bound in the order createAndClause added them.
            for ( int v = 0; v < values.size(); v++ )
                pStmt.setString(v + 1, (String) values.get(v));
            ResultSet rs = pStmt.executeQuery();
            while ( rs.next() ) {
                // look whether the id is already in the list
                // if not, the id is added and the display text is built
                String queryID = rs.getString(IMBaseFieldManager.staticGetDbName(m_IDField));
                // The id vector is shared by all query lines, so each id is listed once, with the
                // display text from its first row. Rows with a null id are skipped, which keeps
                // displ and id parallel.
                if (( queryID != null ) && ( !id.contains(queryID) )) {
                    // add id to vector
                    id.add(queryID);

                    // add the value of the queryID to output
                    String tmp = "";
                    String curr = "";
                    // Empty display values are left out. The Java literal " \\ " writes a single
                    // backslash, giving for example "A \ B \ C".
                    for( int i = 0; i < m_displayFields.length; i++ ) {
                        curr = rs.getString(IMBaseFieldManager.staticGetDbName(m_displayFields[i]));
                        if ((curr != null) && (!"".equals(curr))) {
                            if ( !"".equals(tmp) )
                                tmp += " \\ ";
                    		IMType colType = IMType.getTypeForColid(m_displayFields[i]);
                    		tmp += colType.displayText(curr);
                        }

                    }
                    displ.add(tmp);
                }
            }
            // An SQLException ends only this query line; rows already added stay and later lines
            // still run.
            rs.close();
        } catch ( SQLException e ) {
        } finally {
            Helper.closeStatement(pStmt);
        }
    }

    /**
     * retrieves an array of the candidate objects from the database
     * @param theForm has the values of the form fields
     * @param tableName name of the table to be searched
     * @return an array of the results from the candidate-search
     * ret[0] is the array of strings which represents the id of the queryobjects
     *   (in this case it is a customer_identification)
     * ret[1] is an array of the fields which are displayed together with
     *   the data in ret[0]
     */
    public String[][] getMatchingObjects(IMRequest theForm, String tableName) {
        // init
        String[] id = null;
        String[] displ = null;
        Vector vId = new Vector();
        Vector vDispl = new Vector();

        // check the config file
        if (!checkConfig())
            return null;

        // go through all searches
        String currQuery = null;
        if ( m_queryFields != null ) {
            // Queries run in config-file order, each with its own value vector matching its
            // placeholders.
            for ( int i = 0; i < m_queryFields.length; i++ ) {
                // create the query
                Vector currValues = new Vector();
                currQuery = createQuery(theForm, tableName, m_queryFields[i], currValues);

                // DEBUG!!!
                Helper.DEBUG("LooseMatching", "query: " + currQuery);

                // add data from the query-result into the output-array
                if (currQuery != null)
                    addQueryResultToVector(currQuery, currValues, vDispl, vId);
            }
        }

        // convert the vectors into arrays
        if (! vDispl.isEmpty() )
            displ = (String[]) vDispl.toArray(new String[0]);
        // Either entry of the result is null when nothing matched. The method returns null only
        // when no configuration is loaded.
        if (! vId.isEmpty() )
            id = (String[]) vId.toArray(new String[0]);

        // return
        return new String[][] {id, displ};
    }
}
