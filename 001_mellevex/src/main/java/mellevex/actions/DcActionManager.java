/*
 * Builds the list of available actions from license bits and the device's database-only mode, and
 * indexes their class names by display name and by FID when the class loads. Lookups then map a
 * name or FID back to a class and create a fresh instance by reflection.
 */
package mellevex.actions;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** Is asked for DcAction class (if exists). */

public class DcActionManager {
   /** hash action name -> class name */
   static Properties nameIndex = new Properties();
   /** hash colID -> class name */
   static Properties colIDindex = new Properties();

   // check license to allow Notify or not
   static {
      // The license check runs before the actions are listed, and a failure is only logged, so
      // indexing still goes ahead.
      try {
         TabBean.checkLicense(null, true);
      } catch (IMException ime) {
         Helper.ERRORLOG("TabBean", Helper.toString(ime));
      }
      DcAction a[] = getActions();
      for (int i = 0; i < a.length; i++) {
         String actionClass = a[i].getClass().getName();         
         // If two actions share a name or FID, the later one in the list replaces the earlier
         // mapping.
         nameIndex.setProperty(a[i].getName(), actionClass);
         colIDindex.setProperty(a[i].getFID(), actionClass);      
      }
   }
   
   public static DcAction[] getActions() {
      List lst = new Vector();

      // notify license
      if (TabBean.hasLicense(128))
         lst.add(new DcNotify());

      lst.add(new DcDelete());

      // If the device lookup fails, this stays false, so the print, fax, compress, copy and edit
      // actions are still offered.
      boolean isDbOnly=false;
      try{
        isDbOnly = DotcomConfig.selfDevice().isDbOnly();
      }catch(IMException ice){
         Helper.DEBUG("getActions()", ice.toString());
      }
	  if(!isDbOnly){
	  	lst.add(new DcPrintRep());
		// Fax license
		if (TabBean.hasLicense(4096)) {
			lst.add(new DcFaxRep());
		}
	  }


      lst.add(new DcForward());
      lst.add(new DcRetrieve());

	  if(!isDbOnly){
		  lst.add(new DcCompress());
		  lst.add(new DcCopy());
		  lst.add(new DcEdit());		  
      }

      return (DcAction[]) lst.toArray(new DcAction[lst.size()]);
   }

   public static DcAction getActionForName(String name) {
      if (name == null)
         return null;
      try {
         String cls = nameIndex.getProperty(name);
         if (cls == null)
            return null;
         // Each call returns a new object built with the no-argument constructor, with no list set
         // yet, so the caller must call setList or setGroupList before using its file paths. Any
         // reflection failure returns null, just as an unknown name does.
         return (DcAction)Class.forName(cls).newInstance();
      } catch (Throwable t) {
         return null;
      }      
   }
   
   public static DcAction getActionForColID(String fID) {
      if (fID == null)
         return null;
      try {
         String cls = colIDindex.getProperty(fID);
         if (cls == null)
            return null;
         return (DcAction)Class.forName(cls).newInstance();
      } catch (Throwable t) {
         return null;
      }               
   }
}
