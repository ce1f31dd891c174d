/*
 * Tracks one resource's thread usage: a name, a ceiling on threads and a running count of the
 * threads now using it. The count starts at zero and moves by exactly one per countThread or
 * threadOver call, and nothing here compares it with the ceiling or stops it going below zero.
 */
package mellevex.taskd;

import mellevex.util.Helper;

/** Represents a resource and thread count */
public class ResourceThreadObject {
    private String m_name;
    private int m_maxThreadNum;
    /**
     * Changed only by setActThreadNum and the two counting methods below.
     */
    private int m_actThreadNum;

    ResourceThreadObject(String name, int maxThreadNum) {
        m_name = name;
        m_maxThreadNum = maxThreadNum;
        m_actThreadNum = 0;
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

    public int getActThreadNum() {
        return m_actThreadNum;
    }

    public void setActThreadNum(int actThreadNum) {
        m_actThreadNum = actThreadNum;
    }

    /**
     * Each countThread needs a matching threadOver, or the count stays raised.
     */
    public void countThread() {
        m_actThreadNum++;
    }

    public void threadOver() {
        m_actThreadNum--;
    }

    public void debugPrint() {
        Helper.DEBUG("ResourceThreadObject", "Name: " + m_name);
        Helper.DEBUG("ResourceThreadObject", "maxThreadNum: " + m_maxThreadNum);
        Helper.DEBUG("ResourceThreadObject", "actThreadNum: " + m_actThreadNum);
    }
}
