/*
 * Pairs a subjob name with the names of the resources its tasks use, and holds a relative priority
 * for the subjob that can be changed after creation.
 */
package mellevex.taskd;

import java.util.List;

/** Represents a subjob and all resources associated with its tasks */
class SubjobIDTableObject {
    private final List<String> m_resources;
    private final String m_subjobName;
    private int m_relPriority;

    SubjobIDTableObject(List<String> resources, String subjobName) {
        m_resources = resources;
        m_subjobName = subjobName;
        // Stays Integer.MAX_VALUE until setRelPriority is called.
        m_relPriority = Integer.MAX_VALUE;
    }

    public String getSubjobName() {
        return m_subjobName;
    }

    public List<String> getResources() {
        return m_resources;
    }

    public int getRelPriority() {
        return m_relPriority;
    }

    public void setRelPriority(int relPriority) {
        m_relPriority = relPriority;
    }
}
