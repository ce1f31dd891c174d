/*
 * Runs SQL against the local database or forwards the same request over HTTP to a parent device,
 * and works out which related device owns a study so a request can be proxied to it. The two
 * executeSelect variants and the five-argument executeUpdate choose local or remote from a
 * self.rec flag, or from whether DotcomConfig.selfParent() names a parent. The local branch calls
 * executeQuery or the three-argument executeUpdate on IMEnv.getDB(), and the remote branch calls
 * proxyQueryURL. Both branches use one text format, one record per line as "&NAME=value" pairs,
 * which is either written to imsession.out or turned into Properties. The proxy ID and IP lookups
 * read OwnerDevice, StudyOwner and ProcessMode from StoreState files and compare them with
 * DotcomConfig.selfDevice(), while the getHttpPage and getURL methods wrap IMRemoteHttpCommand.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Declares only static methods and no fields, so calls share state only through the IMSession
 * passed in, the connection from IMEnv.getDB() and the settings held by DotcomConfig and the CONF
 * and TARGETTBL environment entries.
 */
public class Dotcom
{

    /**
     * proxies URL (complex of "local URL" with additional parameters)
     * from the given session, to proxy, to backstreams
     * the "path" argument represents URI
     */
    public static String proxyURL(IMSession imsession, String proxyURL, String path,
                                  boolean original, boolean sentparams)
    {
        // Stays null in original mode, because chunks are then printed straight to imsession.out
        // instead of being collected.
        String body = null;
        // Starts as the caller's path and only gains a query string when sentparams is set and the
        // request has at least one non-null parameter value.
        String actualpath = path;
        
        // Copies every non-null value of every request parameter as a URL-encoded "&name=value"
        // pair, one pair per value, so request parameters a=[1,2] and b=[x] give "&a=1&a=2&b=x".
        if (sentparams){
            String paramsstr = "";
            for(Enumeration e1 = imsession.request.getParameterNames(); e1.hasMoreElements(); ) {
                String paramname = (String)e1.nextElement();
                String pval[] = imsession.request.getParameterValues(paramname);
                for(int j = 0; j<pval.length;j++){
                    if (null != pval[j])
                        paramsstr += "&" + paramname + "=" + Helper.URLEncode(pval[j]);
                }
            }
            // With no pairs collected, the path goes out unchanged.
            if (! paramsstr.equals("")){
                // A path that already has a query keeps its '?' and gets the pairs appended;
                // otherwise the first '&' is swapped for '?', so "/q" becomes "/q?a=1&a=2&b=x" and
                // "/q?z=0" becomes "/q?z=0&a=1&a=2&b=x".
                if (path.indexOf("?")!=-1) {
                    actualpath = path + paramsstr;
                } else {
                    actualpath = path + "?" + paramsstr.substring(1); // cut leading ampersand
                }
            } 
        }
        
        // Any failure is swallowed and the method returns null, so a partly read body is never
        // returned. The body is also null if nothing was read or in original mode.
        HttpURLConnection connection = null;
        // Declared outside the try block so that the finally block can close it whatever step
        // fails.
        InputStream input = null;
        try {
           
            // lets proxies URL first
            HttpSettings rem = new HttpSettings (proxyURL);
            // Only the scheme, host and port come from proxyURL, as parsed by HttpSettings; the
            // request path is actualpath.
            connection = (HttpURLConnection)IMProxy.openConnection(IMProxy.
                    createURL (rem.getScheme(),
                               rem.getHost(), rem.getPort(), actualpath), (String) null, null);
            
            // In original mode the remote status and headers are set on imsession.response before
            // any body text is printed.
            if (original)
                imsession.response.setStatus(connection.getResponseCode());
            
            // proxies headers
            String key = null;
            // Walks the header fields by index until getHeaderField returns null. For
            // HttpURLConnection, index 0 is normally the status line, whose key is null, so the
            // key check keeps it out of the response headers.
            for(int j = 0; null != connection.getHeaderField(j); j++) {
                key = connection.getHeaderFieldKey(j);
                if (original && null != key)
                    imsession.response.setHeader(key,
                                                 connection.getHeaderField(j));
            }
            
            // proxies content
            input = connection.getInputStream();
            
            // No charset is given, so the body is decoded with the platform default charset.
            InputStreamReader reader = new InputStreamReader(input);
            char chars[] = new char[1024];
            int n = 0;
            // read returns -1 at end of stream, which stops the loop.
            while((n = reader.read(chars)) > 0) {
                String chunkstr = new String(chars, 0, n);
                // Original mode relays each chunk to the client as it arrives; otherwise the
                // chunks are concatenated into body.
                if (original){
                    imsession.out.print(chunkstr);
                } else {
                    if (null == body
                        )
                        body = new String(chars, 0, n);
                    else
                        body += new String(chars, 0, n);
                    continue;
                }
            }
        } catch(Throwable t) {
            // Any failure gives null, including an error status, because getInputStream throws an
            // IOException for such responses; text that was already relayed in original mode stays
            // sent.
            body = null;
        } finally {
            // Closing and disconnecting happen in finally, so they run on both success and
            // failure; a failed close is ignored.
            try { if (null != input) input.close(); } catch(Throwable t2) { }
            if (null != connection) connection.disconnect();
        }
        return body;
    }
    
    /**
     * proxies a query URL
     * from the IMSession, to proxy, backstreams
     * This query URL returns data in the following format:
     * &att1=val1<CR>&att2=val2
     */
    public static Vector<Properties> proxyQueryURL(IMSession imsession, String proxyURL, String fullurl,
                                       boolean original)
    {
        // Stays null in original mode and when any step throws, so callers cannot tell those two
        // cases apart from the return value.
        Vector<Properties> res = null;
        
        try {
            HttpSettings rem = new HttpSettings (proxyURL);
            // fullurl is used as the request path and query on the host taken from proxyURL.
            HttpURLConnection connection = (HttpURLConnection)IMProxy.openConnection(IMProxy.
                                            createURL(rem.getScheme(), rem.getHost(),
                                                          rem.getPort(), fullurl), (String) null, null);
            // Unlike proxyURL, the remote status and headers are always copied to the response,
            // whatever the original flag says.
            imsession.response.setStatus(connection.getResponseCode());
            
            // Rebuild headers
            String key = null;
            // Header entries with a null key, such as the status line at index 0, are skipped.
            for(int j = 0; null != connection.getHeaderField(j); j++) {
                key = connection.getHeaderFieldKey(j);
                if (null == key)
                    continue;
                
                imsession.response.setHeader(key,
                        connection.getHeaderField(j));
            }
            
            // ---- Rebuild  content ----
            InputStream input = connection.getInputStream();
            
            // Raw relay mode: the text goes to imsession.out unparsed and res stays null.
            if (original){
                InputStreamReader reader = new InputStreamReader(input);
                char chars[] = new char[1024];
                int n = 0;
                while((n = reader.read(chars)) > 0) {
                    imsession.out.print(new String(chars, 0, n));
                }
            } else {
                // Parse mode: each line of the reply becomes one Properties record in res, in
                // arrival order.
                res = new Vector<Properties>();
                
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                // After resetSyntax every character from 0 to 255 is a word character, except '=',
                // '&' and line feed, which come back as single-character tokens. A value therefore
                // cannot hold a raw '=' or '&'; any other text up to the next separator forms one
                // word.
                StreamTokenizer st = new StreamTokenizer(in);
                
                // State 0: before the first '&' of a record, where words are ignored. State 1: a
                // name is being read after '&'. State 2: a value is being read after '='.
                int state = 0;
                st.resetSyntax();
                st.wordChars(0, 255);
                st.ordinaryChar('=');
                st.ordinaryChar('&'); // separates attributes
                st.ordinaryChar('\n'); // separates records
                Properties prop = new Properties();
                String pval = "";
                String pname = "";
                
                // Only a line feed adds the current record to res, so text after the last line
                // feed is dropped when the stream ends.
                while (st.nextToken() != StreamTokenizer.TT_EOF) {
                    // A line feed stores any pending pair and adds the record even when it is
                    // empty; a blank line yields an empty Properties. Example: "&A=1&B=x\n" gives
                    // '&', "A", '=', "1", '&' (stores A=1), "B", '=', "x", then line feed (stores
                    // B and adds {A=1, B=x}).
                    if (st.ttype == '\n'){ 
                        if (state > 0 ) {
                            prop.setProperty(pname, pval);
                            pname = ""; pval = "";
                        } 
                        res.addElement(prop);
                        prop = new Properties(); state = 0;
                        continue;
                    } else if (st.ttype == '&'){
                        // A new '&' first stores the previous pair, so "&A&B=1" stores A with an
                        // empty value, and "&=5" stores the value under an empty name.
                        if (state > 0 ) {
                            prop.setProperty(pname, pval);
                            pval = "";
                            pname = "";
                        } 
                        state = 1;
                        continue;
                    } else if (st.ttype == '='){
                        // Each '=' switches to value mode, so in "&A=b=c" the later word
                        // overwrites the earlier one and A ends up as "c".
                        state = 2;
                        continue;
                    } else {
                        switch (state){ 
                            case 0:
                                // Words met before any '&' on a line are skipped.
                                continue;
                            case 1:
                                pname = st.sval;
                                continue;
                            case 2:
                                // Only values are URL-decoded; names are stored as they arrive.
                                pval = Helper.URLDecode(st.sval);
                                continue;
                        }
                    }
                }
                
                
            } // end of if (original)
            
            
            
            
            input.close();
            connection.disconnect();
        } catch(Throwable t) {
        }
        return res;
    }
    
    
    
    public static Vector<Properties> executeQuery(IMSession imsession, String qry, String countqry, boolean writeout)
    {
        // Stays null in writeout mode, where rows go to imsession.out instead of a collection.
        Vector<Properties> res = null;
        PreparedStatement pqry = null;
        // Reported as "0" when there is no count query, or when it fails or returns no row.
        String numofrec = "0";
        
        // The count query is optional. Only its first row is read, and it must have a column named
        // NUMOFREC. Any failure is ignored and leaves the count at "0".
        if (countqry != null){
            try { // Record info  "&NUMOFREC=" + (rset means number of all matching records in backstream)
                pqry = IMEnv.getDB().prepareStatement(countqry);
                ResultSet resultset = pqry.executeQuery();
                // we suppose that recordset lenght is 1!!!
                if (resultset.next()) {
                    numofrec = resultset.getString("NUMOFREC");
                }
                resultset.close();
            } catch(Throwable t) { }
            // The count statement is closed and the variable cleared before reuse, so the finally
            // block below only has the main statement to close.
            try { if (null != pqry) pqry.close(); } catch(Throwable t) { }
            pqry = null;
        }
        
        
        try {
            pqry = IMEnv.getDB().prepareStatement(qry);
            ResultSet resultset = pqry.executeQuery();
            ResultSetMetaData metadata = resultset.getMetaData();
            int numberofcols = metadata.getColumnCount();
            String colName;
            String colValue;
            
            // The same flag chooses the output for the count line, for every row and for the error
            // text.
            if (!writeout)
                res = new Vector<Properties>();
            
            // When a count query was given, the count comes before all data rows: as a
            // "&NUMOFREC=n" line, or as element 0 of res, which callers must then tell apart from
            // real rows.
            if (null != countqry){
                if (writeout)
                    imsession.out.println("&NUMOFREC=" + numofrec);
                else {
                    Properties line = new Properties ();
                    line.setProperty("NUMOFREC", numofrec);
                    res.addElement(line);
                }
            } 
            
            //read recordset, line by line
            while(resultset.next()) {
                if (writeout){
                    for (int i = 1; i <= numberofcols; i++) {
                        colValue = resultset.getString(i);
                        if (null != colValue) {
                            imsession.out.print("&");
                            imsession.out.print(metadata.getColumnName(i));
                            imsession.out.print("=");
                            imsession.out.print(Helper.URLEncode(colValue));
                        }
                    }
                    imsession.out.println();
                } else {// !writeout => res
                    Properties line = new Properties ();
                    for (int i = 1; i <= numberofcols; i++) {
                        colValue = resultset.getString(i);
                        if (null != colValue) {
                            colName = metadata.getColumnName(i);
                            line.setProperty(colName, colValue);
                        }
                    }
                    res.addElement(line);
                }
            }
            
        } catch(Throwable e1) {
            try{
                imsession.out.println(e1.toString());
            }
            catch(Throwable e2){}
            
        }// end of Throwable e1
        finally {
            // Closing the statement also closes its ResultSet under JDBC rules, which is why the
            // result set has no close of its own here.
            try { if (null != pqry) pqry.close(); } catch(Throwable e3){}
        }
        
        return res;
    }
    
    
    public static Properties executeUpdate(IMSession imsession, String qry, boolean writeout)
    {
        // Stays null after a successful update in writeout mode, because the count is then only
        // printed.
        Properties prop = null;
        PreparedStatement pqry = null;
        try {
            pqry = IMEnv.getDB().prepareStatement(qry);
            // executeUpdate returns the row count for data-changing statements and 0 for
            // statements that return nothing.
            int updateresult = pqry.executeUpdate();
            if (!writeout){
                prop = new Properties();
                prop.setProperty("RESULT", String.valueOf(updateresult));
            } else {
                imsession.out.println("&RESULT="+updateresult);
            }
        } catch(Throwable e1) {
            // On failure a Properties with ERROR is returned in both modes. Its value is the
            // exception message, or "exception" when that message is null; in writeout mode the
            // message is also printed as an "&ERROR=" line.
            try{
                if (null == prop) prop = new Properties();
                prop.setProperty("ERROR", e1.getMessage()!=null?e1.getMessage():"exception");
                if (writeout)
                    imsession.out.println("&ERROR="+Helper.URLEncode(e1.getMessage()));
            }
            catch(Throwable e2){}
        } finally {
            // The statement is closed on success and on failure alike; a failed close is ignored.
            try { if (null != pqry) pqry.close(); } catch(Throwable e3){}
        }
        return prop;
    }

    
    /**
     * executes <query command> on current backstream
     * if there is no current backstream, executes it on parent backstream
     * selfName is the parameter name in the self.rec file
     * this file holds information on the current backface
     */

    public static Properties[] executeSelect(IMSession imsession, String query, String countquery, String parentQuery,
                                     String selfName, boolean original)
    {
        Vector<Properties> res = null;
        
        //self.rec holds configuration for the given synchronizer:
        String parentURL = null;
        // Decides whether the local database answers or the request goes to the parent device.
        boolean local = false;
        // Before self.rec is read, the entry for selfName is preset to "no", so a missing entry
        // means remote. Only the exact value "yes" selects local.
        if (null != selfName){
            IMProperties conf = new IMProperties();
            conf.setProperty(selfName,"no");
            conf.recRead(IMEnvBase.getEnv("CONF")+"/self.rec");
            local = "yes".equals(conf.getProperty(selfName));
        } else {
            // Without selfName, the query runs locally exactly when no parent is configured. An
            // exception here leaves local false and parentURL null, which leads to the 601 branch
            // below.
            try{
                parentURL = DotcomConfig.selfParent();
                local = null == parentURL;
            }
            catch(Throwable e){}//ignored
        }
        
        // original is passed as the writeout flag, so in original mode rows are printed and res
        // comes back null.
        if (local){
            res = Dotcom.executeQuery(imsession, query, countquery, original);
        } else {
            // On the self.rec path the parent URL has not been looked up yet, so it is fetched
            // here.
            if (null == parentURL)  { 
                try{
                    parentURL = DotcomConfig.selfParent();
                    if (null == parentURL)
                        local = true; // local again
                }
                catch(Throwable e){}//ignored
            }
            // No parent is reachable: in original mode the client gets status 601, and null is
            // returned in every mode.
            if (null == parentURL){
                if (original)
                    imsession.response.setStatus(601);
                return null;
            }

            // parentQuery is the path and query sent to the parent; its reply is parsed back into
            // records in the same line format.
            res = Dotcom.proxyQueryURL(imsession, parentURL, parentQuery, original);
        }



        // Returns null when there are no records to convert, which includes original mode,
        // failures and the 601 case.
        try{
            if (null == res)
                return null;
            return res.toArray(new Properties [0]);
        }
        catch(Throwable e){
            return null;
        }
    }
    
    
    
    /**
     * Same as the six-argument form with no count query, so no NUMOFREC record leads the result.
     */
    public static Properties[] executeSelect(IMSession imsession, String query, String parentQuery,
                                     String selfName, boolean original)
    {
        return Dotcom.executeSelect(imsession, query, null, parentQuery, selfName, original);
    }
    
    /**
     * executes <update command> on current Backstream
     * if absent - on parent backstream
     * selfName shows who has to perform the command
     * read from self.rec, made previously
     * if NULL => make a request to availabe backface
     */
    public static Properties executeUpdate(IMSession imsession, String command, String proxycommand,
                                   String selfName, boolean original)
    {
        // Stays null in original mode on the remote path, and when nothing usable comes back.
        Properties record = null;
        boolean local = false; 
        Vector<Properties> res;
        String parentURL = null;

        // Same local-or-parent decision as executeSelect: a self.rec entry that is exactly "yes",
        // or the absence of a configured parent.
        if (null != selfName){
            IMProperties conf = new IMProperties();
            conf.setProperty(selfName, "no");
            conf.recRead(IMEnvBase.getEnv("CONF")+"/self.rec");
            local = "yes".equals(conf.getProperty(selfName));
        } else {
            try{
                parentURL = DotcomConfig.selfParent();
                local = null == parentURL;
            }
            catch(Throwable e){}//ignored
        }

        // run edit on a local backface - on interface
        if (local){
            // original acts as the writeout flag, so the local result is either printed as
            // "&RESULT=" or "&ERROR=" lines or returned as RESULT or ERROR.
            record = Dotcom.executeUpdate(imsession, command, original);
        } 
        else  { // run edit on the parent
                if (null == parentURL)  { 
                    try{
                        parentURL = DotcomConfig.selfParent();
                        if (null == parentURL)
                            local = true; // local again
                    }
                    catch(Throwable e){}
                }
                // proxycommand is sent to the parent. Only the first parsed record is kept; in
                // original mode the reply is relayed raw and record stays null.
                if (null != parentURL){
                    try{
                        res = Dotcom.proxyQueryURL(imsession, parentURL, proxycommand, original);
                        if (null != res && ! res.isEmpty()){
                            record = res.firstElement();
                        }
                    }catch(Throwable e){}
                } else {
            // With no parent to forward to, original mode reports status 601 and null is returned.
            if (original)
                imsession.response.setStatus(601);
                }
        } // end else { of local == true
        return record;
    }
    
    
    /**
     * retrieves the devices ip address. 
     */
    public static String getIPForDevice(String deviceid, String protocol) throws SQLException
    {
        // The table name comes from the TARGETTBL environment entry, while the ID and TYPE values
        // are bound as parameters. The method returns the HOST of the first matching row, or null
        // when none match; SQL errors propagate, and the statement is closed in finally.
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from "+
                IMEnvBase.getEnv("TARGETTBL")+" " +
                "where ID=? and TYPE=?");
        try {
            stmt.setString(1, deviceid);
            stmt.setString(2, protocol);
            ResultSet rset = stmt.executeQuery();
            if (rset.next())
                return rset.getString("HOST");
            rset.close();
            return null;
        } finally {
            stmt.close();
        }
    } 
    
    /**
     * checks whether the given address is known for the given protocol
     */
    public static boolean checkAddr(String ip, String protocol)
    {
        // True when at least one row matches both HOST and TYPE; any error, including a failure to
        // prepare the statement, gives false.
        boolean result = false;
        PreparedStatement stmt = null;
        try  {
            stmt = IMEnv.getDB().prepareStatement("select HOST from "+
                    IMEnvBase.getEnv("TARGETTBL")+" " +
                    "where HOST=? and TYPE=?");
            stmt.setString(1, ip);
            stmt.setString(2, protocol);
            result =  stmt.executeQuery().next();
        } catch(Throwable e){}
        finally {
            try { if (null != stmt) stmt.close(); } catch(Throwable e2){}
        }
        return result;
    }
    
    
    //gets order report's proxy id
    public static String getOrderReportProxyID (IMSession imsession, 
            String _sstudy_infoPathName, String _sreport_infoPathName)
    throws IMException, SQLException
    {
        
        // When the report info file loads, the proxy comes from it through getProxyID with no
        // database-only filter.
        StoreState storeState = new StoreState(_sreport_infoPathName);

        if (storeState.load()) {       
            return Dotcom.getProxyID (imsession, _sreport_infoPathName, false);
        } else {
            // the following code cares of the situation when a report is not created
            // (so there is no report info file) and we need a proxy for study RIS                
            String proxyID = null;
            // Otherwise the study info file is used; its load result is not checked, so the
            // missing-owner rules below decide the outcome.
            storeState = new StoreState(_sstudy_infoPathName);
            storeState.load();
            
            // we must check if we study owner
            if ("yes".equals(storeState.getAttribute("StudyOwner"))){
                //current device is study owner
                proxyID = null; //this proxy must not be used
            }
            else
            {
                // get device owner's ID; if it is null we look for other devices 
                String ownerDeviceID = storeState.getAttribute("OwnerDevice");
                // May be null; the branches below handle that case differently depending on
                // whether an owner is known.
                DotcomDevice currentDevice = DotcomConfig.selfDevice();
                
                // Owner unknown ("NULL" or absent): it throws when the current device has a parent
                // or any child, since the proxy would be ambiguous. It returns null when the
                // device has neither, and also when a NullPointerException shows that device data
                // is missing.
                if ((ownerDeviceID==null) 
                        || ("NULL".equals(ownerDeviceID)))
                {
                    // there could be either a parent-proxy or a child-proxy
                    try {
                        if ((currentDevice.getParent() != null) 
                            || (currentDevice.getChildren().length != 0))
                            throw new IMException("Study owner device could not be detected");
                        else
                            proxyID = null; //there are no proxies
                    } catch (NullPointerException e) {
                        proxyID = null; // device information is missing
                    }
                }
                else if (currentDevice == null)
                {
                    // A known owner cannot be matched against relatives without the current
                    // device's data, so this raises an IMException instead.
                    throw new IMException("Dotcom configuration does not contain information on current device");
                }
                else if (currentDevice.isParent(ownerDeviceID))
                {
                    // parent is not used as a proxy when it is a database only
                    if (DotcomConfig.isParentDbOnly())
                        proxyID = null;
                    else
                        proxyID = ownerDeviceID;
                }
                else if (currentDevice.isChild(ownerDeviceID))
                {
                    // get child
                    proxyID = ownerDeviceID;
                }
                else
                {
                    // device not found
                    throw new IMException("Study owner device could not be detected");
                }
                                
            }
            // Null means the request is handled without a proxy; otherwise this is the ID of the
            // parent or child device that owns the study.
            return proxyID;
        }
        
    }
    
    //gets order report's proxy ip
    @Deprecated
    public static String getOrderReportProxyIP (IMSession imsession, 
            String _sstudy_infoPathName, String _sreport_infoPathName)
    throws IMException, SQLException
    {
        
        // Uses the same report-then-study fallback as getOrderReportProxyID, but returns a HOST
        // taken from TARGETTBL instead of a device ID.
        StoreState storeState = new StoreState(_sreport_infoPathName);

        if (storeState.load()) {       
            return Dotcom.getProxyIP(imsession, _sreport_infoPathName, false);
        } else {
            // the following code cares of the situation when a report is not created
            // (so there is no report info file) and we need a proxy for study RIS                
            String proxyIP = null;
            storeState = new StoreState(_sstudy_infoPathName);
            storeState.load();
            
            // we must check if we study owner
            if ("yes".equals(storeState.getAttribute("StudyOwner"))){
                //current device is study owner
                proxyIP = null; //this proxy must not be used
            }
            else
            {
                // get device owner's IP; if it is null we look for other devices 
                String ownerDeviceID = storeState.getAttribute("OwnerDevice");
                // Unlike getOrderReportProxyID, a missing current device throws here even when the
                // owner is unknown.
                DotcomDevice currentDevice = DotcomConfig.selfDevice();
                if (currentDevice == null)
                    throw new IMException("Dotcom configuration does not contain information on current device");
                
                // An unknown owner gives null here without checking for a parent or children.
                if ((ownerDeviceID==null) 
                        || ("NULL".equals(ownerDeviceID)))
                {
                    // no owner device: no proxy address is returned
                    proxyIP = null;
                }
                else if (currentDevice.isParent(ownerDeviceID) && DotcomConfig.isParentDbOnly())
                {
                    // parent is not used as a proxy when it is a database only
                    proxyIP = null;
                }
                else if (currentDevice.isParent(ownerDeviceID)
                        || currentDevice.isChild(ownerDeviceID))
                {
                    // look up the owner device's host
                    PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from "+
                            IMEnvBase.getEnv("TARGETTBL") + " " +
                            "where ID=?");
                    stmt.setString(1, ownerDeviceID);
                    ResultSet rset = stmt.executeQuery();
                    if (rset.next())
                        proxyIP = rset.getString("HOST");
                    rset.close();
                    stmt.close();
                }
                else
                {
                    // device not found
                    throw new IMException("Study owner device could not be detected");
                }
                                
            }
            return proxyIP;
        }
        
    }
    
    // gets proxy id
    public static String getProxyID(IMSession imsession, 
            String state_info_pathname, boolean bDBonly)
    throws IMException, SQLException
    {
        
        // The load result is not checked; only the attributes read afterwards steer the result.
        StoreState storeState = new StoreState(state_info_pathname);
        String proxyID = null;
        storeState.load();
        String ownerDeviceID = storeState.getAttribute("OwnerDevice");

        String processMode = storeState.getAttribute("ProcessMode");
        // With bDBonly set, null is returned unless ProcessMode is exactly "Database". This check
        // runs before the StudyOwner check.
        if (bDBonly && (! "Database".equals(processMode)))
            return null;
        
        // we must check if we study owner
        if ("yes".equals(storeState.getAttribute("StudyOwner"))){
            //current device is study owner
            proxyID = null; //this proxy must not be used
        }
        else
        {
                DotcomDevice currentDevice = DotcomConfig.selfDevice();
                
                if ((ownerDeviceID==null) 
                        || ("NULL".equals(ownerDeviceID)))
                {
                    // there could be either a parent-proxy or a child-proxy
                    try {
                        // Owner unknown: null when there is no usable parent (none, or
                        // database-only) and no child. Otherwise it throws, because more than one
                        // proxy could apply. A NullPointerException from missing device data also
                        // gives null.
                        if (((currentDevice.getParent() == null) || DotcomConfig.isParentDbOnly())
                            && (currentDevice.getChildren().length == 0))
                            proxyID = null; //there are no proxies
                        else
                            throw new IMException("Study owner device could not be detected");
                    } catch (NullPointerException e) {
                        proxyID = null; // device information is missing
                    }
                }
                else if (currentDevice.isChild(ownerDeviceID) || currentDevice.isParent(ownerDeviceID))
                {
                    proxyID=ownerDeviceID;
                }
                else
                {
                    // device not found
                    throw new IMException("Study owner device could not be detected");
                }
           
        }

        return proxyID;
    }
    
    
    
    // gets proxy ip
    @Deprecated
    public static String getProxyIP(IMSession imsession, 
            String state_info_pathname, boolean bDBonly)
    throws IMException, SQLException
    {
        
        // Follows getProxyID's rules but returns the owner's HOST, and ends with an exception
        // instead of a null host.
        StoreState storeState = new StoreState(state_info_pathname);
        String proxyIP = null;
        storeState.load();
        String ownerDeviceID = storeState.getAttribute("OwnerDevice");

        String processMode = storeState.getAttribute("ProcessMode");
        if (bDBonly && (! "Database".equals(processMode)))
            return null;
        
        // we must check if we study owner
        if ("yes".equals(storeState.getAttribute("StudyOwner"))){
            //current device is study owner
            return null; //this proxy must not be used
        }
        else
        {
                // Checked for null before use, so missing configuration raises an IMException
                // here.
                DotcomDevice currentDevice = DotcomConfig.selfDevice();
                if (currentDevice == null)
                    throw new IMException("Dotcom configuration does not contain information on current device");
                
                if ((ownerDeviceID==null) 
                        || ("NULL".equals(ownerDeviceID)))
                {
                    // there could be either a parent-proxy or a child-proxy
                    try {
                        // Owner unknown and no usable relative: null. If a relative exists,
                        // control falls through with proxyIP still null and reaches the exception
                        // at the end.
                        if (((currentDevice.getParent() == null) || DotcomConfig.isParentDbOnly())
                            && (currentDevice.getChildren().length == 0))
                            return null; //there are no proxies
                    } catch (NullPointerException e) {
                        return null; // device information is missing
                    }
                }
                else if (currentDevice.isChild(ownerDeviceID) 
                   || currentDevice.isParent(ownerDeviceID))
                {
                    // look up the owner device's host
                    PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from "+
                            IMEnvBase.getEnv("TARGETTBL") + " " +
                            "where ID=?");
                    stmt.setString(1, ownerDeviceID);
                    ResultSet rset = stmt.executeQuery();
                    if (rset.next())
                        proxyIP = rset.getString("HOST");
                    rset.close();
                    stmt.close();
                }
                else
                {
                    // device not found
                    throw new IMException("Study owner device could not be detected");
                }
           
        }
        
        // Every path that gets here without a host throws, so this method never returns null past
        // this point.
        if (null == proxyIP)  
            throw new IMException("No information on owner device in the Devices table");

        return proxyIP;
    }
    
    public static boolean useSecureProtocolDepr(IMSession imsession, String rhost)
    {
        // The session's bSecure flag is only the fallback. Once the query runs, the result becomes
        // whether any TARGETTBL row has this HOST with PROTOCOL 'S'; if the query fails, bSecure
        // is kept.
        boolean result = imsession.bSecure;
        PreparedStatement stmt = null;
        try {
            stmt = IMEnv.getDB().prepareStatement("select ID from "+
                    IMEnvBase.getEnv("TARGETTBL") + " where HOST=? " +
                            "AND PROTOCOL='S'");
            stmt.setString(1, rhost);
            ResultSet rset = stmt.executeQuery();
            result = rset.next();
        }
        catch(Throwable e){/* exception is ignored */}
        finally {
            try { if (null != stmt) stmt.close(); } catch(Throwable e2){}
        }
        return result;
    }
    
    
    public static String getHttpPage(String settings,
                                     String path, String body, Properties parameters, Properties headers) 
    throws IOException, SQLException, IMException
    {
        // Turns the null that getURL uses for failure into an IMException that names the path and
        // the settings.
        HttpSettings rem = new HttpSettings (settings);
        String ret = Dotcom.getURL(rem, path, body, parameters, headers);
        if (null == ret)
            throw new IMException("HTTP page " + path + " could not be get from " + settings);
        return ret;
    }

    public static void getHttpPage(File f, String settings,
                                     String path, String body, Properties parameters, Properties headers) 
    throws IOException, SQLException, IMException
    {
        HttpSettings rem = new HttpSettings (settings);
        // The FileOutputStream created here creates or truncates f before the download. When the
        // download reports failure, the partial file is deleted before the exception is thrown.
        if (!Dotcom.getURLToStream(new FileOutputStream(f), rem, path, body, parameters, headers)) {
            if (f.exists())
                f.delete();
            throw new IMException("HTTP page " + path + " could not be get from " + settings);
        }
    }
    
    public static String getMultipartHttpPage(String settings,
                                     String path, MultipartRequest post, Properties parameters, Properties headers) 
    throws IOException, SQLException, IMException
    {
        // Same failure handling as getHttpPage, but the request body is a MultipartRequest.
        HttpSettings rem = new HttpSettings (settings);
        String ret = Dotcom.getMultipartURL(rem, path, post, parameters, headers);
        if (null == ret)
            throw new IMException("HTTP page " + path + " could not be get from " + settings);
        return ret;
    }

    public static String getURL (HttpSettings rem, String path,
                                 String body, Properties parameters, Properties headers) {
        // A String body is converted with getBytes(), which uses the platform default charset; a
        // null body is passed on as null.
        IMRemoteHttpCommand hdcm = new IMRemoteHttpCommand (rem.getScheme(), rem.getHost(), rem.getPort(), path);
        return hdcm.call((body == null ? null:body.getBytes()), parameters, headers);
    }

    /** URL retrieval by separate scheme, host and port.
     *  @deprecated
     */
    @Deprecated
    public static String getURL (String scheme, String host, int port, String path,
                                 String body, Properties parameters, Properties headers) {
        // Same as the HttpSettings form, with the scheme, host and port given separately.
        IMRemoteHttpCommand rem = new IMRemoteHttpCommand (scheme, host, port, path);
        return rem.call((body == null ? null:body.getBytes()), parameters, headers);
    }
    
    public static boolean getURLToStream (OutputStream os, HttpSettings rem,
                                 String path,
                                 String body, Properties parameters, Properties headers) {
        IMRemoteHttpCommand hdcm = new IMRemoteHttpCommand (rem.getScheme(), rem.getHost(), rem.getPort(), path);
        // Writes the response to os and returns the command's success flag; callers own os and its
        // cleanup.
        return hdcm.getToStream(os, (body == null ? null:body.getBytes()), parameters, headers);
    }

    public static String getMultipartURL (String scheme, String host, int port, String path,
                                 byte[] body, Properties parameters, Properties headers) {
        IMRemoteHttpCommand rem = new IMRemoteHttpCommand (scheme, host, port, path);
        // The byte body is handed over as is, with no charset conversion.
        return rem.call(body, parameters, headers);
    }
    
    public static String getMultipartURL (HttpSettings rem, String path,
                                 MultipartRequest post, Properties parameters, Properties headers) {
        IMRemoteHttpCommand hdcm = new IMRemoteHttpCommand (rem.getScheme(), rem.getHost(), rem.getPort(), path);
        // The MultipartRequest goes to the command's multipart call instead of a raw byte body.
        return hdcm.call(post, parameters, headers);
    }
    
    public static boolean getURLToStream (OutputStream os, String scheme, String host, int port, String path,
                                 byte[] body, Properties parameters, Properties headers) {
        IMRemoteHttpCommand hdcm = new IMRemoteHttpCommand (scheme, host, port, path);
        // Stream form that takes the address parts separately and a ready-made byte body.
        return hdcm.getToStream(os, body, parameters, headers);
    }

    
}
