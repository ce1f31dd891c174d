package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of a data source registered in a ContainerDataSource, with the tables it depends on
 * (bases) and the tables depending on it (dependants).
 */
class DataSourceTable
{
    final SourcePointer m_ID;
    final List<DataSourceTable> m_bases = new ArrayList<DataSourceTable>();
    final List<DataSourceTable> m_dependants = new ArrayList<DataSourceTable>();

    DataSourceTable(SourcePointer id)
    {
        m_ID = id;
    }

    @Override
    public String toString()
    {
        return "DataSourceTable(" + m_ID.m_sDsnID + "." + m_ID.m_stable + ")";
    }
}
