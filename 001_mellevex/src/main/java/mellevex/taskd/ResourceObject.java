package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class ResourceObject {
    private String m_name;
    private int m_maxThreadNum;
    private int m_defMaxThreadNum;
    private boolean m_new;
    
    private ResourceObject m_parent;
    private List<ResourceObject> m_children;

    ResourceObject(String name) {
        m_name = name;
        m_maxThreadNum = ResourceManager.THREADNUM_UNDEFINED;
        m_defMaxThreadNum = ResourceManager.THREADNUM_UNDEFINED;
        m_new = true;
        m_parent = null;
        m_children = new ArrayList<ResourceObject>();
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public int getMaxThreadNum() {
        return m_maxThreadNum;
    }

    public void setMaxThreadNum(int maxThreadNum) {
        m_maxThreadNum = maxThreadNum;
    }

    public int getDefMaxThreadNum() {
        return m_defMaxThreadNum;
    }

    public void setDefMaxThreadNum(int defMaxThreadNum) {
        m_defMaxThreadNum = defMaxThreadNum;
    }

    public ResourceObject getParent() {
        return m_parent;
    }

    public void setParent(ResourceObject parent) {
        m_parent = parent;
    }

    public List<ResourceObject> getChildren() {
        return m_children;
    }

    public void setChildren(List<ResourceObject> children) {
        m_children = children;
    }

    public boolean isNew() {
        return m_new;
    }

    public void setOld() {
        m_new = false;
    }

    // Add a child to a node
    public ResourceObject addChild(String name) {
        ResourceObject child = new ResourceObject(name);
        m_children.add(child);
        child.setParent(this);
        return child;
    }

    // Add a resource or a node to the tree depending on the format of reference
    public ResourceObject createOrSetResource(String resourceName, int maxThreadNum, boolean addMode) {
        resourceName = resourceName.trim();

        int subName_pos = resourceName.indexOf(".");

        String actName = "";
        String remainder = "";

        // If we are at the node to add to
        if (subName_pos == -1) {
            if ("*".equals(resourceName)) {
                if (addMode) {
                    // ...then we have to change the default
                    setDefMaxThreadNum(maxThreadNum);
                }
                return this;
            } else if ("".equals(resourceName)) {
                if (addMode) {
                    // ...then we have to change the maximum of this node
                    setMaxThreadNum(maxThreadNum);
                }
                return this;
            } else {
                // The exact name of the task to be added...
                actName = resourceName;
                remainder = "";
            }
        } else {
            // We are still higher in the tree, using recursion...
            actName = resourceName.substring(0, subName_pos);
            remainder = resourceName.substring(subName_pos + 1);
        }

        // Actually resource in the format of ref1.ref2.ref3...
        // Let's look if it exists in the tree...
        for (int i = 0; i < m_children.size(); i++) {
            ResourceObject tmp = m_children.get(i);
            if (actName.equals(tmp.getName())) {
                // do not delete this one
                tmp.setOld();
                // It exists, great, we have to add remainder resources to it...
                return tmp.createOrSetResource(remainder, maxThreadNum, addMode);
            }
        }

        // Didn't found this reference, we create a node with this name
        ResourceObject tmp = addChild(actName);
        // And we call this function recursively on the newly created node to ...
        // ...create this new node (this) with the remainder resources
        return tmp.createOrSetResource(remainder, maxThreadNum, addMode);
    }

    public ResourceObject levelOrderFind(String resourceName) {
        LinkedList<ResourceObject> queue = new LinkedList<ResourceObject>();
        // Add the root to the queue...
        queue.add(this);
        while (queue.size() > 0) {
            ResourceObject act = queue.poll();
            if (act != this) {
                if (resourceName.equals(act.getName())) {
                    // We found it
                    return act;
                }
            }
            // Nope, we have to look in the children...
            queue.addAll(act.getChildren());
        }
        // Nope, we don't have this in the tree...
        return null;
    }

    public void debugPrint() {
        Helper.DEBUG("ResourceObject", "Name: " + m_name);
        Helper.DEBUG("ResourceObject", "maxThreadNum: " + m_maxThreadNum);
        Helper.DEBUG("ResourceObject", "defThreadNum: " + m_defMaxThreadNum);

        for (int i = 0; i < m_children.size(); i++) {
            m_children.get(i).debugPrint();
        }
    }
}
