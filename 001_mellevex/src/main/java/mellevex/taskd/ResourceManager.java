package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 
 * Reads the resources config file, and stores resources in a tree,
 * indexed by the resource token name by name. Thus, a db resource can
 * be either db, *.db or db.host (depending on the name of the peer).
 * The find method finds the resource in this recursive hierarchy by
 * name.
 * 
 */
public class ResourceManager {

    /**
     * Marks a resource with no explicit thread limit.
     */
    public static final int THREADNUM_UNDEFINED=-1;
    /**
     * The root of the resource tree.
     */
    private static ResourceObject m_resourceRoot =new ResourceObject("");

    public static void initFromFile(String configFileName) throws Throwable {
	// The file name is looked up under both $CONF and $TASKD_HOME.
	IMProperties fileOpts=new DualPropsConfigReader(IMEnvBase.getEnv("CONF")+"/"+configFileName, IMEnvBase.getEnv("TASKD_HOME")+"/"+configFileName).getProperties();

        Enumeration keys=fileOpts.keys();

	// now parse one by one, each value is the maximum thread number of the resource
	while (keys.hasMoreElements()) {
	    String key=(String)keys.nextElement();
	    String value=fileOpts.getProperty(key);
	    int maxNum=0;
	    try {
		// An entry whose value is not an integer is logged and skipped, and the remaining entries
		// are still applied.
		maxNum=Integer.parseInt(value);
                        
		Helper.DEBUG("NewTaskd.ResourceManager.initFromFile", "resource: '"+key+"', maxNum: "+maxNum);

		m_resourceRoot.createOrSetResource(key, maxNum, true);
                    
		m_resourceRoot.debugPrint();
	    }
	    catch (Throwable t) {
		Helper.DEBUG("NewTaskd.ResourceManager.initFromFile", "Cannot parse max num in config file: "+value);
	    }
	}        
    }
        
    /**
     * Return a list of ResourceThreadObject-s that this task depends on the
     * give resource structure. Returns an ordered list of resources from most specific to least specific.
     * Throws if no resource object can be generated for the name.
     */
    public static List<ResourceThreadObject> getResourceThreadObjects(String  resName) throws Throwable {
	ResourceObject resObj=null;
        
	// in case of a resource name with delimeter, use it, else start search in the class hierarchy
	int delimPos=resName.indexOf(':');
	if (delimPos==-1) {
	    Helper.DEBUG("NewTaskd", "delimPos == -1");
	    resObj = m_resourceRoot.createOrSetResource(resName, 0, false);
	    Helper.DEBUG("NewTaskd", "resObj found");
	}
	else {
	    String pre=resName.substring(0, delimPos);
	    String post=resName.substring(delimPos+1);
	    // The names "db:" and ":db" are rejected, while "db" is treated as having no delimiter.
	    if ("".equals(pre)||"".equals(post)) {
		throw new Throwable("Invalid empty pre- or postfix at: "+resName);
	    }
	    ResourceObject preNode = m_resourceRoot.createOrSetResource(pre, 0, false);
	    resObj = null;
	    // If the prefix node was just created, it has no children to match, so the whole postfix
	    // is used as one name.
	    if (preNode.isNew()) {
		resObj = preNode.createOrSetResource(post, 0, false);
	    }
	    else  {
		// Only the first dot splits. For example, "a:b.c.d" looks for child "b" and then creates
		// or finds "c.d" beneath it.
		int dotPos=post.indexOf(".");
		String childResName=null;
		String grantChildResName=null;
		if (dotPos==-1) {
		    childResName=post;
		    grantChildResName="";
		}
		else {
		    childResName=post.substring(0,dotPos);
		    grantChildResName=post.substring(dotPos+1);
		}
		ResourceObject child = preNode.levelOrderFind(childResName);
                
                
		if (child!=null) {
		    //MELLEVEX specialty: the resource items may contain dots, which can give funny effects.
		    //we try to back-track the child resource object, and if that is found, recreate according postfix
		    //with the whole string
		    resObj = child.createOrSetResource(grantChildResName, 0, false);
		}
		else {
		    resObj = preNode.createOrSetResource(post, 0, false);
		}
	    }
	}

	// now walk up the parents and collect
	if (resObj==null) {
	    throw new Throwable("Cannot generate resObj at: "+resName);
	}
	    
	// for every resource, if we have defMaxThreadNum, use it as
	// a default for those who cannot be limited explicitly
	List<ResourceThreadObject> resObjList=new ArrayList<ResourceThreadObject>();
	// The loop walks from the found node up to the root. Each ancestor puts its name in front of
	// the entries already collected and fills in limits they lack from its default, so the nearest
	// default wins. For example, the path root, db, host gives [db.host, db].
	while (resObj!=null) {
	    String name = resObj.getName();
	    int threadNum=resObj.getMaxThreadNum();
	    int defThreadNum=resObj.getDefMaxThreadNum();

	    for (int i=0; i<resObjList.size(); i++) {
		ResourceThreadObject cur = resObjList.get(i);
		if (resObj!=m_resourceRoot) {
		    cur.setName(name+"."+cur.getName());
		}
		if (defThreadNum!=THREADNUM_UNDEFINED &&
		    cur.getMaxThreadNum()==THREADNUM_UNDEFINED) {
		    cur.setMaxThreadNum(defThreadNum);
		}
	    }

	    // The root is never listed and never renames the entries.
	    if (resObj!=m_resourceRoot) {
		resObjList.add(new ResourceThreadObject(name, threadNum));
	    }

	    resObj=resObj.getParent();
	}

	return resObjList;
    }
}
