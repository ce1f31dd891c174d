/*
 * Models one node of a tree of dotcom servers: its parent and child ids, the interfaces read from
 * the local target table, and optional settings groups loaded from config files. collect fills a
 * device from the database and config files, and can pull each neighbour's configuration over HTTP
 * through getRemoteConfig, which merges the remote device table into the shared devices map.
 * dcSerialize and dcDeserialize turn the device into composite fields and back, and
 * writeRemoteConfig emits a whole device table under the field names getRemoteConfig parses.
 * getRouteTo and printTree walk the tree through the shared id-to-device map, so every parent or
 * child id they reach must resolve to a DotcomDevice there.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class DotcomDevice extends Device
{
   /**
    * Interfaces of the devices listed in the target table, rebuilt by collect and restored by
    * dcDeserialize; DICOM entries carry the services they offer.
    */
   HashSet<DeviceInterface> m_interfaces;
   /**
    * Id of the parent dotcom device, or null for a node with none; collect keeps the last P row it
    * reads.
    */
   String m_parent;
   /**
    * Ids of child dotcom devices, looked up in the devices map whenever the tree is walked.
    */
   HashSet<String> m_children;
   /**
    * Each settings group is null when its source was empty or never loaded, and serialization
    * skips the null ones.
    */
   DeviceProperties m_archiveSettings;
   DeviceProperties m_processModeSettings;
   DeviceProperties m_hl7ServerSettings;
   DeviceProperties m_dicomSettings;
   DeviceProperties m_schedulerSettings;
   StringBuffer m_debug;
   /**
    * Shared by every instance and replaced with an empty buffer by getDebug.
    */
   static StringBuffer m_staticDebug = new StringBuffer();

   /**
    * Leaves every field null; dcDeserialize creates the interface and child sets when it fills the
    * device.
    */
   protected DotcomDevice()
   {
   }

   public DotcomDevice(String devId)
   {
      super(devId);
      m_interfaces = new HashSet<DeviceInterface>();
      m_parent = null;
      m_children = new HashSet<String>();
      m_debug = new StringBuffer();
      m_dcName = "DotcomDevice";
      m_archiveSettings = null;
      m_processModeSettings = null;
      m_hl7ServerSettings = null;
      m_dicomSettings = null;
      m_schedulerSettings = null;
   }

   /**
    * Appends this type's fields after those of Device, skipping a null parent, empty sets and null
    * settings, so the output carries only what is set; dcDeserialize reads the same names back.
    */
   protected void dcSerialize(DCCompositeField serial)
   {
      super.dcSerialize(serial);
      if (m_parent != null) {
         serial.addSubField(new DCStringField("ParentId", m_parent));
      }
      if (!m_interfaces.isEmpty()) {
         DCCompositeField interfaces = new DCCompositeField("Interfaces");
         for (DeviceInterface interf: m_interfaces) {
            interfaces.addSubField(interf.dcSerialize());
         }
         serial.addSubField(interfaces);
      }
      if (!m_children.isEmpty()) {
         DCCompositeField children = new DCCompositeField("Children");
         for (String childId: m_children) {
            children.addSubField(new DCStringField("ChildId", childId));
         }
         serial.addSubField(children);
      }
      if (m_archiveSettings != null) {
         serial.addSubField(m_archiveSettings.dcSerialize());
      }
      if (m_processModeSettings != null) {
         serial.addSubField(m_processModeSettings.dcSerialize());
      }
      if (m_hl7ServerSettings != null) {
         serial.addSubField(m_hl7ServerSettings.dcSerialize());
      }
      if (m_dicomSettings != null) {
         serial.addSubField(m_dicomSettings.dcSerialize());
      }
      if (m_schedulerSettings != null) {
         serial.addSubField(m_schedulerSettings.dcSerialize());
      }
   }

   protected void dcDeserialize(DCCompositeField serial) throws DCException
   {
      super.dcDeserialize(serial);
      // Resets first, so any part absent from the input ends up null or empty rather than keeping
      // an older value.
      m_parent = null;
      m_interfaces = new HashSet<DeviceInterface>();
      m_children = new HashSet<String>();
      m_archiveSettings = null;
      m_processModeSettings = null;
      m_hl7ServerSettings = null;
      m_dicomSettings = null;
      m_schedulerSettings = null;
      // A null field list is an error, but an empty one yields a device with no parent, children,
      // interfaces or settings.
      DCField[] fields = serial.getSubFields();
      if (fields == null) {
         throw new DCException("No subfields for DicomDevice configuration");
      }
      for (int i = 0; i < fields.length; ++i) {
         if ("ParentId".equals(fields[i].getName())) {
            m_parent = getStringFrom(fields[i]);
         }
         else if ("Interfaces".equals(fields[i].getName())) {
            DCField[] interfaces = getSubFieldsFrom(fields[i]);
            if (interfaces != null) {
               for (int j = 0; j < interfaces.length; ++j) {
                  // Interface entries with any other name are skipped without error, while a child
                  // entry with any name other than ChildId aborts the whole load.
                  if ("DicomInterface".equals(interfaces[j].getName())) {
                     DicomInterface interf = (DicomInterface) createDCSerializableObjectFrom(interfaces[j]);
                     m_interfaces.add(interf);
                  }
                  else if ("DeviceInterface".equals(interfaces[j].getName())) {
                     DeviceInterface interf = (DeviceInterface) createDCSerializableObjectFrom(interfaces[j]);
                     m_interfaces.add(interf);
                  }
               }
            }
         }
         else if ("Children".equals(fields[i].getName())) {
            DCField[] children = getSubFieldsFrom(fields[i]);
            if (children != null) {
               for (int j = 0; j < children.length; ++j) {
                  if ("ChildId".equals(children[j].getName())) {
                     m_children.add(getStringFrom(children[j]));
                  }
                  else {
                     throw new DCException("Invalid field name for Child ID: " +
                        children[j].getName());
                  }
               }
            }
         }
         else if ("ArchiveSettings".equals(fields[i].getName())) {
            // These field names match the ones collect passes to each DeviceProperties; unknown
            // top-level names fall through and are ignored.
            m_archiveSettings = (DeviceProperties)
               createDCSerializableObjectFrom(fields[i]);
         }
         else if ("ProcessModeSettings".equals(fields[i].getName())) {
            m_processModeSettings = (DeviceProperties)
               createDCSerializableObjectFrom(fields[i]);
         }
         else if ("HL7ServerSettings".equals(fields[i].getName())) {
            m_hl7ServerSettings = (DeviceProperties)
               createDCSerializableObjectFrom(fields[i]);
         }
         else if ("DICOMSettings".equals(fields[i].getName())) {
            m_dicomSettings = (DeviceProperties)
               createDCSerializableObjectFrom(fields[i]);
         }
         else if ("SchedulerSettings".equals(fields[i].getName())) {
            m_schedulerSettings = (DeviceProperties)
               createDCSerializableObjectFrom(fields[i]);
         }
      }
   }

   /**
    * Each settings getter returns null when that group was never loaded, otherwise its properties.
    */
   public IMProperties getArchiveSettings()
   {
      return (m_archiveSettings == null) ? null :
         m_archiveSettings.getProperties();
   }

   public IMProperties getProcessModeSettings()
   {
      return (m_processModeSettings == null) ? null :
         m_processModeSettings.getProperties();
   }

   public IMProperties getHL7ServerSettings()
   {
      return (m_hl7ServerSettings == null) ? null :
         m_hl7ServerSettings.getProperties();
   }

   public IMProperties getDICOMSettings()
   {
      return (m_dicomSettings == null) ? null :
         m_dicomSettings.getProperties();
   }
   
   public IMProperties getSchedulerSettings()
   {
      return (m_schedulerSettings == null) ? null :
         m_schedulerSettings.getProperties();
   }

   /**
    * Returns the shared buffer followed by this device's own, but empties only the shared one, so
    * this device's text comes back again on every later call.
    */
   public String getDebug()
   {
      String result = "static debug: " + m_staticDebug.toString() +
         "\n\n" + m_debug.toString();
      m_staticDebug = new StringBuffer();
      return result;
   }

   public void addInterface(DeviceInterface interf)
   {
      m_interfaces.add(interf);
   }

   /**
    * True only when process-mode settings exist and their ProcessMode property equals Database;
    * with no settings it is false.
    */
   public boolean isDbOnly()
   {
      return (m_processModeSettings == null) ? false :
         "Database".equals(m_processModeSettings.
         getProperty("ProcessMode"));
   }
   
   public boolean hasMultipleClusters()
   {
	   IMEnv.debugLog("hasMultipleClusters(" + m_id + ") :: " + 
		  ((this.m_processModeSettings == null) ? null :
		  this.m_processModeSettings.getProperty("EnterpriseCluster", "single")));
	   // isDbOnly is false when the settings are null, so the && stops before they are read; a
	   // missing EnterpriseCluster counts as single.
	   boolean result = isDbOnly() && "multiple".equals(this.m_processModeSettings.
		   getProperty("EnterpriseCluster", "single"));
	   IMEnv.debugLog("hasMultipleClusters(" + m_id + ") :: returns " + result);
	   return result;
   }

   /**
    * Depth-first search over parent and children for target. On success the route holds the target
    * at the bottom, then each hop back toward the start, the start itself excluded: for A with
    * child B whose child is C, asking A for C leaves [C, B], so popping gives B first. On false
    * the stack is as it was.
    */
   boolean getRouteTo(String target, Map<String, Device> devices,
      Stack<String> route, String from) throws IMException
   {
      // Throws rather than returning false, so one cycle anywhere on a searched branch fails the
      // whole lookup.
      if (route.search(m_id) != -1) {
         throw new IMException("There is a circle in the dotcom tree");
      }
      if (m_id.equals(target)) {
         // Only the outermost call has from null, so the start never pushes its own id, and a
         // start equal to the target returns true with nothing pushed.
         if (from != null) {
            route.push(m_id);
         }
         return true;
      }
      // This id stays on the stack while its neighbours are searched, so a walk that comes back
      // to it finds the circle. Skipping the neighbour we came from keeps the walk from going
      // straight back over the same link.
      int mark = route.size();
      route.push(m_id);
      // The parent is searched before any child; a parent id missing from the map or not a
      // DotcomDevice throws.
      if ((m_parent != null) && (!m_parent.equals(from))) {
         Object tmpParent = devices.get(m_parent);
         if (tmpParent == null) {
            throw new IMException("Parent device not found");
         }
         if (!(tmpParent instanceof DotcomDevice)) {
            throw new IMException("Non dotcom device set as Parent");
         }
         DotcomDevice parent = (DotcomDevice) tmpParent;
         if (parent.getRouteTo(target, devices, route, m_id)) {
            // remove takes an index here: it drops this id, which sits at mark, and keeps the ids
            // pushed above it by the successful branch; a node other than the start then pushes
            // itself back on top.
            route.remove(mark);
            if (from != null) {
               route.push(m_id);
            }
            return true;
         }
      }
      if ((m_children != null) && (!m_children.isEmpty())) {
         for (String childId: m_children) {
            if (childId.equals(from)) {
               continue;
            }
            Object tmpChild = devices.get(childId);
            if (tmpChild == null) {
               throw new IMException("Child device not found");
            }
            if (!(tmpChild instanceof DotcomDevice)) {
               throw new IMException("Non dotcom device set as Child");
            }
            DotcomDevice child = (DotcomDevice) tmpChild;
            if (child.getRouteTo(target, devices, route, m_id)) {
               route.remove(mark);
               if (from != null) {
                  route.push(m_id);
               }
               return true;
            }
         }
         // No child led to the target, so this id is dropped and the caller sees the stack
         // unchanged.
         route.remove(mark);
         return false;
      }
      route.remove(mark);
      return false;
   }

   /**
    * Entry point: from is null, so the start is left off the route.
    */
   boolean getRouteTo(String target, Map<String, Device> devices,
      Stack<String> route) throws IMException
   {
      return getRouteTo(target, devices, route, null);
   }

   /**
    * Writes a RemoteConfig root holding DeviceId and, when devices is non-null, a DeviceTable with
    * every device serialized.
    */
   public static void writeRemoteConfig(Writer output,
      String devId, Map<String, Device> devices) throws IOException
   {
      DCRoot remote = new DCRoot("RemoteConfig");
      remote.addSubField(new DCStringField("DeviceId", devId));
      if (devices != null) {
         DCCompositeField deviceTable = new DCCompositeField("DeviceTable");
         for (Device dev: devices.values()) {
            deviceTable.addSubField(dev.dcSerialize());
         }
         remote.addSubField(deviceTable);
      }
      remote.save(output);
   }

   static DotcomDevice getRemoteConfig(String host,
      Hashtable<String, Device> devices, boolean isEncrypted)
      throws IOException, SQLException, IMException
   {
      // Fetches the peer's getconfig.jsp page from host and parses the text as a RemoteConfig
      // tree.
      String httpResult = Dotcom.getHttpPage(host,
         "/dotcom/getconfig.jsp", null, new Properties(), null);
      try {
         DCRoot remote = new DCRoot("RemoteConfig");
         remote.parseFrom(httpResult);
         String remoteDevId = null;
         DCField[] fields = getSubFieldsFrom(remote);
         for (int i = 0; i < fields.length; ++i) {
            if ("DeviceId".equals(fields[i].getName())) {
               remoteDevId = getStringFrom(fields[i]);
            }
            else if ("DeviceTable".equals(fields[i].getName())) {
               DCField[] devFields = getSubFieldsFrom(fields[i]);
               if (devFields != null) {
                  for (int j = 0; j < devFields.length; ++j) {
                     Device dev = (Device)
                        createDCSerializableObjectFrom(devFields[j]);
                     // New ids are added; an id already present is replaced only by a
                     // DotcomDevice, so a plain Device already in the map keeps its local copy.
                     if (!devices.containsKey(dev.getId())) {
                        devices.put(dev.getId(), dev);
                     }
                     else if (dev instanceof DotcomDevice) {
                        // dotcom are taken from remote servers
                        // rather than local db
                        devices.put(dev.getId(), dev);
                     }
                  }
               }
            }
            else {
               // ignore unknown fields
            }
         }
         // DeviceId may come before or after the table, since the lookup waits until every field
         // has been read.
         if (remoteDevId == null) {
            throw new DCException(
               "Remote configuration does not contain device ID");
         }
         // Null when the table held no device with that id; collect treats null as failure.
         return (DotcomDevice) devices.get(remoteDevId);
      }
      catch (DCException e) {
         // Parse errors surface as an IOException subtype carrying the raw page text, so the
         // caller sees what the peer sent.
         throw new StreamCorruptedException(e.toString() + "----- Stream from " + host +
            " ----\n" + httpResult + "\n------------\n");
      }
   }

   /**
    * Rebuilds interfaces and neighbour links from the local target table, fetching the remote
    * config of each parent or child row. It returns false as soon as a remote does not list
    * itself. By that point the interfaces and children have already been cleared and only partly
    * refilled. With remote false no peer is asked: each P or C row stands for a dotcom device
    * known by its id only.
    */
   boolean collect(String localDevId, Hashtable<String, Device> devices, boolean remote)
      throws SQLException, IOException, IMException
   {
      // Reads every row of the table named by TARGETTBL, with no filter.
      try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL from " +
         IMEnvBase.getEnv("TARGETTBL"))) {
         ResultSet result = stmt.executeQuery();
         // Cleared only once the query has run; m_parent is not reset here, so it keeps its old
         // value unless a P row sets it.
         m_interfaces.clear();
         m_children.clear();
         while(result.next()) {
            String id = result.getString("ID");
            String host = result.getString("HOST");
            String hostname = result.getString("HOSTNAME");
            String type = result.getString("TYPE");
            String protocol = result.getString("PROTOCOL");
            int port = result.getInt("PORT");
            DeviceInterface interf = null;
            Device d = null;
            // A P or C row whose id is localDevId falls through to the plain Device branch, yet
            // its type still earns it a DicomInterface below.
            if (("P".equals(type)) && (!id.equals(localDevId))) { // parent
               DotcomDevice parent = !remote ? new DotcomDevice(id) : getRemoteConfig(id, devices,
                  "S".equals(protocol));
               if (parent == null) {
                  return false;
               }
               // Links both ways: the parent records this id as a child and this device records
               // the parent; with several P rows the last one wins.
               parent.setChild(m_id);
               m_parent = parent.getId();
               interf = null;
               d = parent;
            }
            else if (("C".equals(type)) && (!id.equals(localDevId))) { // child
               DotcomDevice child = !remote ? new DotcomDevice(id) : getRemoteConfig(id, devices,
                  "S".equals(protocol));
               if (child == null) {
                  return false;
               }
               m_children.add(child.getId());
               child.setParent(m_id);
               interf = null;
               d = child;
            }
            else {
               d = new Device(id);
            }
            // Same merge rule as getRemoteConfig: a DotcomDevice replaces an existing entry, a
            // plain Device only fills an empty slot.
            if (!devices.containsKey(d.getId())) {
               devices.put(d.getId(), d);
            }
            else if (d instanceof DotcomDevice) {
               // dotcom are taken from remote servers rather than local db
               devices.put(d.getId(), d);
            }

            // Types D, C and P get a DicomInterface whose services come from DEVSERVTBL, one query
            // per row; every other type gets a plain DeviceInterface.
            if (("D".equals(type)) || ("C".equals(type)) || ("P".equals(type))) {
               String AE = result.getString("AE");
               DicomInterface dicomInterface =
                  new DicomInterface(id, d.getId(), hostname, host, port, AE, protocol);
               try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                  "select SERVICE from " +
                  IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=?")) {
                  ps.setString(1, id);
                  ResultSet rs = ps.executeQuery();
                  while(rs.next()) {
                     String service = rs.getString("SERVICE");
                     dicomInterface.addService(service);
                  }
                  rs.close();
               }
               interf = dicomInterface;
               m_interfaces.add(interf);
            }
            else {
               DeviceInterface deviceInterface =
                  new DeviceInterface(id, d.getId(), hostname, host, port);
               interf = deviceInterface;
               m_interfaces.add(interf);
            }
         }
      }
      // Settings are read after the loop and assigned only when non-empty; an empty source leaves
      // any earlier value in place rather than clearing it.
      IMProperties archiveCfg = new IMProperties();
      archiveCfg.recRead(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
      if (!archiveCfg.isEmpty()) {
         m_archiveSettings = new DeviceProperties("ArchiveSettings", archiveCfg);
      }
      IMProperties processModeCfg = new IMProperties();
      processModeCfg.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
      if (!processModeCfg.isEmpty()) {
         m_processModeSettings = new DeviceProperties("ProcessModeSettings",
            processModeCfg);
      }
      IMProperties hl7ServerCfg = new IMProperties();
      hl7ServerCfg.recRead(IMEnvBase.getEnv("HL7_VAR") + "/server.cfg");
      if (!hl7ServerCfg.isEmpty()) {
         m_hl7ServerSettings = new DeviceProperties("HL7ServerSettings",
            hl7ServerCfg);
      }

      IMProperties dicomCfg = new IMProperties();
      dicomCfg.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg");
      String serverip = IMEnvBase.getEnv("SERVERIP");
      String servername = IMEnvBase.getEnv("SERVERNAME");
      // These environment values are set before the emptiness test, so DICOM settings exist
      // whenever either is defined, even if pb-scp.cfg yields nothing.
      if (serverip != null) {
         dicomCfg.setProperty("SERVERIP", serverip);
      }
      if (servername != null) {
         dicomCfg.setProperty("HOST", servername);
      }
      if (!dicomCfg.isEmpty()) {
         m_dicomSettings = new DeviceProperties("DICOMSettings",
            dicomCfg);
      }
      
      // Scheduler settings carry only Enabled=true and are added only with the licence; without it
      // any earlier value stays.
      if (TabBean.hasSchedulerLicense()) {
	  	IMProperties schedulerCfg = new IMProperties();
		schedulerCfg.setProperty("Enabled", "true");
		this.m_schedulerSettings = new DeviceProperties("SchedulerSettings", schedulerCfg);
      }
      
      // Reaching here means every P and C row produced a device.
      return true;
   }
   
   public String getParent()
   {
      return m_parent;
   }
	
   /**
    * Returns a copy, in no fixed order since the ids live in a HashSet.
    */
   public String[] getChildren()
   {
      return m_children.toArray(new String[0]);
   }
	
   public List<String> getNeighbors()
   {
      // A new list of the children followed by the parent when there is one; edits to it do not
      // touch this device.
      List<String> neighbors = new Vector<String>(m_children);
      if (m_parent != null) {
         neighbors.add(m_parent);
      }
      return neighbors;
   }

   public boolean isParent(String devId)
   {
      // A null id never matches, even when there is no parent.
      return (devId == null) ? false : devId.equals(m_parent);
   }

   public boolean isChild(String devId)
   {
      if (m_children == null) {
         return false;
      }
      return m_children.contains(devId);
   }

   public void setParent(String devId)
   {
      this.m_parent = devId;
   }

   public void setChild(String devId)
   {
      m_children.add(devId);
   }

   /**
    * Returns the set itself, so changes made through it alter this device.
    */
   public Set<DeviceInterface> getInterfaces()
   {
      return m_interfaces;
   }

   /**
    * Ids of the devices whose DICOM interface offers QR_P, and also ARtv when requireAR is set;
    * non-DICOM interfaces are skipped, and an id can repeat if several of its interfaces qualify.
    */
   public String[] getQRDevices(boolean requireAR)
   {
      Vector<String> result = new Vector<String>();
      for (DeviceInterface interf: m_interfaces) {
         if (!(interf instanceof DicomInterface)) {
            continue;
         }
         DicomInterface dicom = (DicomInterface) interf;
         if (dicom.hasService("QR_P")) {
            if (!requireAR || dicom.hasService("ARtv")) {
               result.add(dicom.getDevice());
            }
         }
      }
      return result.toArray(new String[0]);
   }

   /**
    * Same filter for any single service, returning the matching interfaces themselves.
    */
   public DicomInterface[] getInterfacesSupporting(String service)
   {
      Vector<DicomInterface> result = new Vector<DicomInterface>();
      for (DeviceInterface interf: m_interfaces) {
         if (!(interf instanceof DicomInterface)) {
            continue;
         }
         DicomInterface dicom = (DicomInterface) interf;
         if (dicom.hasService(service)) {
            result.add(dicom);
         }
      }
      return result.toArray(new DicomInterface[0]);
   } 

   /**
    * Prints this node, then its subtree one level deeper, marking deviceId with asterisks.
    */
   public void printTree(Writer output,
      Map<String, Device> devices, String deviceId, int level)
      throws IOException, IMException
   {
      // Cuts level*3 spaces from a fixed literal, so level*3 must not exceed its length or the
      // constructor throws.
      String indentStr = new String(
         "                                                   ".getBytes(),
         0, level*3);
      if ((deviceId != null) && deviceId.equals(m_id)) {
         output.write(indentStr + "*** " + m_id + " ***\n");
      }
      else {
         output.write(indentStr + m_id + "\n");
      }
      // A child id missing from the map or not a DotcomDevice throws, after earlier lines have
      // already been written.
      if ((m_children != null) && (!m_children.isEmpty())) {
         for (String childId: m_children) {
            Object tmpChild = devices.get(childId);
            if (tmpChild == null) {
               throw new IMException("Child device not found");
            }
            if (!(tmpChild instanceof DotcomDevice)) {
               throw new IMException("Non dotcom device set as Child " + childId);
            }
            DotcomDevice child = (DotcomDevice) tmpChild;
            child.printTree(output, devices, deviceId, level + 1);
         }
      }
   }

   /**
    * One header line, then each interface prefixed by an arrow and printed by the interface
    * itself.
    */
   public void print(Writer output) throws IOException
   {
      output.write("DotcomDevice " + m_id + "\n");
      if (!m_interfaces.isEmpty()) {
         for (DeviceInterface interf: m_interfaces) {
            output.write(" --> ");
            interf.print(output);
         }
      }
   }
}
