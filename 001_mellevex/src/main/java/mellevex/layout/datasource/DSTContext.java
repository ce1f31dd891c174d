package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* DSTContext is a datastructure uniquely identifying the copy of a DataSourceTable
*  datastructure within the context of a given ContainerDataSource holding the copy
*  of the DataSourceTableDataStructure
*/
class DSTContext
{
    /**
     * Both fields are final and set only in the constructor, so the hash code stays stable while
     * the object is a hash key.
     */
    private final DataSourceTable m_dst;
    private final Set<RecordPointer> m_context;

    /**
    * DSTContext(dst, cds) is the hash-key uniquely identifying dst in the context of cds
    */
    public DSTContext(DataSourceTable dst, ContainerDataSource cds)
    {
        m_dst=dst;
        m_context=new HashSet();
        // The context holds the current ID of each base of dst within cds. Bases whose ID in cds
        // is null are left out, so copies that differ only in such bases compare equal.
        for(Iterator<DataSourceTable> bIter=dst.m_bases.iterator(); bIter.hasNext();)
        {
            DataSourceTable base=bIter.next();
            SourcePointer sp=base.m_ID;
            List<String> rowIDs=cds.getIDFieldVal(sp);
            if(rowIDs!=null)
            {
                RecordPointer rp=new RecordPointer(sp, rowIDs);
                m_context.add(rp);
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
      // instanceof already rejects null; the explicit check changes nothing.
      if(obj==null || ! (obj instanceof DSTContext))
      {
        return false;
      }

      DSTContext c=(DSTContext)obj;
      return m_dst.equals(c.m_dst) &&
        c.m_context.equals(m_context) ;
    }

    @Override
    public int hashCode()
    {
      int hc1;
      int hc2;
      hc1=m_dst.hashCode();
      hc2=m_context.hashCode();
      // The sum combines the same two parts that equals compares, which keeps it consistent with
      // equals.
      return hc1+hc2;
    }
    @Override
    public String toString()
    {
      return "DSTContext("+m_dst+", "+Helper.toString(m_context)+")";
    }
}
