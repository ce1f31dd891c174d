/*
 * Builds the qr.cfg.gui configuration from the settings in m_sysCfg and from two database tables.
 * generateQRConfig is the only code that creates an instance. It calls writeContent, which writes
 * the global "key = value" lines and then writeHostTable for the HostTable and AETable sections.
 * Each host line carries a service mask made by summing values from m_serviceCodes: all of them
 * for this server, or only those listed for a target.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigQR 
{
   /**
    * Maps the names stored in the SERVICE column to integer values. Names not in this map count as
    * 0.
    */
   private static Properties m_serviceCodes = new Properties();
   
   static // static initializer
   {
      m_serviceCodes.setProperty( "StrP", "0"    );
      m_serviceCodes.setProperty( "StrU", "1"    );
      m_serviceCodes.setProperty( "QR_P",  "0"    );
      m_serviceCodes.setProperty( "QR_U",  "2"    );
      m_serviceCodes.setProperty( "MWLP",  "0"    );
      m_serviceCodes.setProperty( "MWLU",  "4"    );
      m_serviceCodes.setProperty( "RM_P",  "16"   );
      m_serviceCodes.setProperty( "RM_U",  "32"   );
      m_serviceCodes.setProperty( "ComU", "64"   );
      m_serviceCodes.setProperty( "ComP", "128"  );
      m_serviceCodes.setProperty( "MPPS", "256"  );
      m_serviceCodes.setProperty( "MPPP", "512"  );
   }
   
   private ConfigQR() {};
   
   /**
    * Produces exactly eight lowercase hex digits by padding with zeros and keeping the last eight
    * characters. For example, 1015 gives "3f7", then "000000003f7", then "000003f7".
    */
   static String serviceCodes2String(int serviceCodes)
   {
      String s = Integer.toHexString(serviceCodes);
      return ("00000000" + s).substring(s.length());
   }
   
   /**
    * Adds every value in the table; with the entries above the sum is 1015.
    */
   static int calcAllServices()
   {
      int serviceCodes = 0;
      for( Enumeration e = m_serviceCodes.elements(); e.hasMoreElements(); )
      {
         serviceCodes += Integer.parseInt((String)e.nextElement());
      }
      return serviceCodes;
   }
    
   /**
    * The caller passes the target's ID column, not its AE title. Each returned row adds its mapped
    * value.
    */
   static int calcEnabledServices(String aeTitle) throws SQLException
   {
      int serviceCodes = 0;
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select SERVICE from " +
                                                 IMEnvBase.getEnv("DEVSERVTBL") +
                                                 " where DEVICE=?");
      try
      {
      ps.setString(1, aeTitle);
      ResultSet rs = ps.executeQuery();
      while( rs.next() )
      {
         String s = rs.getString("SERVICE");
         serviceCodes += Integer.parseInt(m_serviceCodes.getProperty(s, "0"));
      }
      rs.close();
      }
      finally
      {
         // Closing in finally releases the statement even when the query or parseInt throws.
         ps.close();
      }
      return serviceCodes;
   }

   void writeIntLine(Writer out, String name, int value) throws IOException
   {
      out.write(name);
      out.write(" = ");
      out.write(Integer.toString(value));
      out.write("\n");
   }
   
   /**
    * Writes "id = (AE, host, port, protocol, three timeouts, hex service mask, empty matching,
    * case insensitivity, transfer syntax )". A flag is written as true only when its getter
    * returns 1.
    */
   public static void writeHostTableLine(Writer out, String HTEntry, String AETitle, String host, 
                                      int port, String protocolType, int serviceCodes,
                                      DeviceConfig cfg ) throws IOException
   {
      out.write(HTEntry);
      out.write(" = (");
      out.write(AETitle);
      out.write(", ");
      out.write(host);
      out.write(", ");
      out.write(Integer.toString(port));
      out.write(", ");
      out.write(protocolType);
      out.write(", ");
      out.write(Integer.toString(cfg.getReceiveTimeout()));
      out.write(", ");
      out.write(Integer.toString(cfg.getSendTimeout()));
      out.write(", ");
      out.write(Integer.toString(cfg.getConnectionTimeout()));
      out.write(", ");
      out.write(serviceCodes2String(serviceCodes));
      out.write(", ");
      out.write(cfg.getEmptyMatching() == 1 ? "true" : "false");
      out.write(", ");
      out.write(cfg.getCaseInsensitive() == 1 ? "true" : "false");
      out.write(", ");
      out.write(cfg.getPreferredTS());
      out.write(" )\n");
   }
   
   void writeHostTable(Writer out) throws IOException, SQLException
   {
      // The server's own entry is named prefix+1; the group entry, when written, is named
      // prefix+2. The time and counter in the prefix keep the names distinct between runs.
      int cntHE = 1;
      String prefix = "" + System.currentTimeMillis() + "-" + Helper.getCounter() + "-";
      String AOverAll = prefix + cntHE++;
      StringBuffer hlAll = new StringBuffer(AOverAll);
      
      out.write("\nHostTable BEGIN\n");
      
      writeHostTableLine(out, 
                         AOverAll, 
                         m_sysCfg.getAETitle(),
                         IMEnvBase.getEnv("SERVERIP"), 
                         m_sysCfg.getPortTCP(),
                         "TCP", 
                         calcAllServices(), 
                         m_sysCfg);
                         
      // Targets of TYPE 'H' are left out of the host table.
      PreparedStatement hostPs = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE TYPE != 'H'");
      try
      {
      ResultSet rs = hostPs.executeQuery();
				
      while( rs.next() )
      {
         String HTEntry = rs.getString("ID");
         String AETitle = rs.getString("AE");
         // Any Throwable here drops the row silently: it is neither written nor added to the group
         // list.
         try
         {
            // The results are discarded; only whether these calls throw matters.
            DeviceConfig.convert2ID(AETitle,"ID");
            DeviceConfig.convert2AE(AETitle,"AE", false);
    
         
            // A PROTOCOL value starting with S selects TLS; anything else selects TCP.
            String protocolType = (rs.getString("PROTOCOL").charAt(0) == 'S')?"TLS":"TCP";
      
            DeviceConfig cfg = new DeviceConfig(HTEntry);
            
            writeHostTableLine(out,
                            HTEntry,
                            AETitle,
                            rs.getString("HOSTNAME"),
                            rs.getInt("PORT"),
                            protocolType,
                            calcEnabledServices(HTEntry),
                            cfg
                            );
   
            // hlAll builds a list such as "<prefix>1,A,B": the own entry first, then each written
            // target ID.
            hlAll.append("," + HTEntry);
         }
         catch( Throwable t )
         {
         }            
      }
      rs.close();      
      }
      finally
      {
         hostPs.close();
      }
      
      // With promiscuous mode equal to 1, no group line is written and the AEs refer to ANY.
      String ANameServer = "ANY";
      if( m_sysCfg.getPromiscuousMode() != 1 )
      {
         ANameServer = prefix + cntHE++;
         out.write(ANameServer);
         out.write(" = ");
         out.write(hlAll.toString());
         out.write("\n");
      }	
      
      out.write("HostTable END\n\n");
      
      // The AEs are accessible by the host list written above,
      // or by any host in promiscuous mode.
      out.write("AETable BEGIN\n");
      // The server's AE maps to the TMP directory. The archive AE, if one is set, maps to ARCHIVE.
      out.write(m_sysCfg.getAETitle());
      out.write(" ");
      out.write(IMEnvBase.getEnv("TMP"));      
      out.write(" RW (0,0mb) ");
      out.write(ANameServer);      
      out.write("\n");
      
      if(null != m_sysCfg.getArchiveAETitle())
      {
         out.write(m_sysCfg.getArchiveAETitle());
         out.write(" ARCHIVE RW (0,0mb) ");
         out.write(ANameServer);         
         out.write("\n");
      }
      out.write("AETable END\n");
   }     
    
   void writeContent(Writer out) throws IOException, SQLException
   {
      writeIntLine(out, "NetworkTCPPort", m_sysCfg.getPortTCP());
      writeIntLine(out, "NetworkTLSPort", m_sysCfg.getPortTLS());
      writeIntLine(out, "MaxPDUSize", m_sysCfg.getMaxPDU());
      writeIntLine(out, "MaxAssociations", m_sysCfg.getMaxAssociations());
      writeIntLine(out, "ReceiveTimeout", m_sysCfg.getReceiveTimeout());
      writeIntLine(out, "SendTimeout", m_sysCfg.getSendTimeout());
      writeIntLine(out, "ConnectionTimeout", m_sysCfg.getConnectionTimeout());
      out.write("EmptyMatching = ");
      out.write(m_sysCfg.getEmptyMatching() == 1 ? "true" : "false");
      out.write("\n");
      out.write("CaseInsensitive = ");
      out.write(m_sysCfg.getCaseInsensitive() == 1 ? "true" : "false");
      out.write("\n");
      out.write("TransferSyntax = ");
      out.write(m_sysCfg.getPreferredTS());
      out.write("\n");
      writeHostTable(out);

   }
   
   /**
    * Filled when the object is created; all write methods read their settings from here.
    */
   SystemConfig m_sysCfg = new SystemConfig();
   
   public static boolean generateQRConfig()
   {
        String qr_cfg_gui_file = IMEnvBase.getEnv("DICOM_VAR") + "/qr.cfg.gui"; 
        // The counter suffix gives each run its own temporary file. The real file is only replaced
        // by renaming once the writer is closed.
        String tmpFileName = qr_cfg_gui_file + ".tmp" + Helper.getCounter();

        try
        {
           FileWriter fw = new FileWriter(tmpFileName);
           try
           {
           ConfigQR cqr = new ConfigQR();

           cqr.writeContent( fw );
           }
           finally
           {
              fw.close();
           }

           // Now rename tmp file:

           File tmpFile = new File(tmpFileName);
           // A failed rename is turned into a throw so it reaches the same cleanup as a write
           // error.
           if( !tmpFile.renameTo(new File(qr_cfg_gui_file)) )
               throw new Throwable();

           return true;
        }
        catch( Throwable t )
        {
            // On failure the temporary file is removed and the previous qr.cfg.gui is left as it
            // was.
            File tmpFile = new File(tmpFileName);
            if(tmpFile.exists())
               tmpFile.delete();
        }
        return false;
   }   
}
