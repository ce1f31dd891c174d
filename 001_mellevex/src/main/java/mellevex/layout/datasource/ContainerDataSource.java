package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContextCDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Container for a collection of {@link mellevex.layout.datasource.DBLayoutDataSource}s.
 */

public class ContainerDataSource extends LayoutDataSource {
    /**
     * Modes only move forward: OM_NORMAL, then OM_CACHING during the caching pass (see cache), then
     * OM_CACHED.
     */
    public static final int OM_NORMAL = 0;              // normal mode
    public static final int OM_CACHING = 1;             // initial cache mode (record row IDs, values and aggregates)
    public static final int OM_CACHED = 2;              // playback mode
    /* In OM_NORMAL mode values are read directly from the underlying datasources. In OM_CACHING mode, an initial run
       is made over the layout in order to record which records are accessed or aggregated.
       In OM_CACHED mode, the recorded values are played back. */
    int i_operatingMode = OM_NORMAL;

    private final LayoutRoot m_root;

    /* INTERNAL ANALYSIS */
    // DataSourceTables, indexed by SourcePointer
    private final Map<SourcePointer, DataSourceTable> m_DSTMap = new HashMap<SourcePointer, DataSourceTable>();
    private final Map<FieldInstancePointer, ValueWrapper> m_valueCache = new HashMap<FieldInstancePointer, ValueWrapper>();
    /**
     * Row ID lists per table context, recorded in OM_CACHING. In OM_CACHED they supply both the
     * repeat count and each row's key.
     */
    private final Map<DSTContext, List<List<String>>> m_rowIDsMap = new HashMap<DSTContext, List<List<String>>>();
    // Current row, indexed by SourcePointer
    private final Map<SourcePointer, Integer> m_repeatPointerMap = new HashMap<SourcePointer, Integer>();
    private final Map<SourcePointer, List<FieldPointer>> m_idFieldMap = new HashMap<SourcePointer, List<FieldPointer>>();

    // ////////////////////////////// DATASOURCE INPUT //////////////////////////////
    /**
       DataSources, indexed by name
     */
    private final Map<String, DBLayoutDataSource> m_children = new HashMap<String, DBLayoutDataSource>();
    private final Map<SourcePointer, DSTContext> m_contextMap = new HashMap<SourcePointer, DSTContext>();
    private final Map<StrictFieldPointer, AggregateHandler> m_callerAggregateMap = new HashMap<StrictFieldPointer,AggregateHandler>();
    private final Map<String, Set<AggregateHandler> > m_referencedAggregateMap = new HashMap<String, Set<AggregateHandler> >();
    private final IMSession m_is;
    private final Map<SourcePointer, Set<String> > m_joinTableNamesMap = new HashMap<SourcePointer, Set<String > >();

    public ContainerDataSource(IMSession is, LayoutRoot root) {
        m_is = is;
        m_root = root;
        Set<StrictFieldPointer> fieldSet = m_root.getContainedAggregates();
        // With no aggregates the source stays in OM_NORMAL, and no caching pass is made.
        if (fieldSet.size() == 0) {
            return;
        }
        for (StrictFieldPointer fieldPointer : fieldSet) {
            AggregateHandler ah = new AggregateHandler(fieldPointer);
            m_callerAggregateMap.put(fieldPointer, ah);
            // One aggregated macro may feed several aggregates, so each macro ID maps to a set of
            // handlers.
            if (!m_referencedAggregateMap.containsKey(ah.m_sAggregatedID)) {
                m_referencedAggregateMap.put(ah.m_sAggregatedID, new HashSet<AggregateHandler>());
            }
            m_referencedAggregateMap.get(ah.m_sAggregatedID).add(ah);
        }
    }

    /**
     * With aggregates, the first call of the render (after the data sources were added) makes
     * the caching pass.
     */
    private void cache() {
        if (i_operatingMode != OM_NORMAL || m_callerAggregateMap.isEmpty()) {
            return;
        }

        /* The first pass renders the layout once, recording row IDs, field values and aggregates.
           Later calls are served from the recorded data. */

        i_operatingMode = OM_CACHING;
        // The row IDs of the main table of each data source are recorded like those of repeats.
        for (SourcePointer sp : new Vector<SourcePointer>(m_contextMap.keySet())) {
            setRepeatPointer(sp, 0);
        }

        // Renders once to record row IDs, values and aggregate slots. The output itself is not
        // used.
        m_root.getHtml("", "viewonly", this);
        // Handlers are rewound after the recording pass, so playback reads their slots from 0.
        for(AggregateHandler a : m_callerAggregateMap.values()) {
            a.reset();
        }

        i_operatingMode = OM_CACHED;
    }

    public void addDataSource(String name, DBLayoutDataSource ds, Set<FieldPointer> dependencies) {
        // Names must be unique. Every table in dependencies must already be registered, or this
        // throws.
        if(m_children.containsKey(name)) {
            throw new RuntimeException("Trying to add dataSource with an already existing ID: "+name);
        }

        SourcePointer sp = new SourcePointer(name, ds.getTable());
        DataSourceTable dsp = new DataSourceTable(sp);
        m_DSTMap.put(sp,dsp);

        for(FieldPointer fieldPointer : dependencies) {
            // Register all ancestor tables
            SourcePointer ancestorSP = fieldPointer.m_source;
            if(!m_DSTMap.containsKey(ancestorSP)) {
                throw new RuntimeException("Unresolved dependency: "+sp+" depends on unregistered datasource "+ancestorSP);
            }
            DataSourceTable ancestorDsp = m_DSTMap.get(ancestorSP);
            dsp.m_bases.add(ancestorDsp);
            ancestorDsp.m_dependants.add(dsp);
        }
        registerChildren(ds, sp);
        m_children.put(name, ds);
        // Ensure that iterators for these joined datasources are reset
        setRepeatPointer(sp, 0);
        // Removed first because getCurrentContext would otherwise return the stored context
        // instead of building a new one.
        m_contextMap.remove(sp);
        m_contextMap.put(sp,getCurrentContext(sp));
    }

    /**
     * Registers every joined table under the same DSN ID and recurses into its joins. The
     * recursion ends only if the joins form no cycle.
     */
    private void registerChildren(DBLayoutDataSource ds, SourcePointer sp) {
        Iterator it = ds.getJoinedTableNames(sp.m_stable).iterator();
        DataSourceTable parent = m_DSTMap.get(sp);
        while (it.hasNext()) {
            // register all decendant tables
            String tableName = (String) it.next();
            SourcePointer childSourcePointer = new SourcePointer(sp.m_sDsnID, tableName);
            DataSourceTable child = new DataSourceTable(childSourcePointer);
            m_DSTMap.put(childSourcePointer, child);
            parent.m_dependants.add(child);
            child.m_bases.add(parent);
            registerChildren(ds, childSourcePointer);
        }
    }

    public void removeDataSource(String ds) {
        if(!m_children.containsKey(ds)) {
            throw new RuntimeException("Trying to remove a non-existing dataSource: "+ds);
        }
        // todo: Add code to update DataSourceTables from base up, removing dependant tables and updating others
        m_children.remove(ds);
    }

    public DBLayoutDataSource getDataSource(String ds) {
        return m_children.get(ds);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //------------------------ DATASOURCE OUTPUT ``METHODS'' -----------------------//
    //////////////////////////////////////////////////////////////////////////////////

    private void checkField(FieldPointer fieldPointer) {
        // Aggregate fields may have a null DSN ID, since they are answered by a handler, not a
        // datasource.
        if (fieldPointer.m_sAggregateFunction == null && fieldPointer.m_source.m_sDsnID == null) {
            throw new RuntimeException("ContainerDataSource called with FieldPointer containing null DsnID: "+fieldPointer);
        }
    }

    private void checkSource(SourcePointer sourcePointer) {
        if (sourcePointer.m_sDsnID == null) {
            throw new RuntimeException("ContainerDataSource called with SourcePointer containing null DsnID.");
        }
    }

    /**
     * Returns the DSTContext for the given table.
     */
    private DSTContext getCurrentContext(SourcePointer sp) {
        if(m_contextMap.containsKey(sp)) {
            // reuse the stored context
            return m_contextMap.get(sp);
        }
        else {
            // returns a new context
            return new DSTContext(m_DSTMap.get(sp), this);
        }
    }

    /**
     * Returns ID values belonging to ID fields for SourcePointer sp
     */
    public List<String> getIDFieldVal(SourcePointer sourcePointer) {
        return getValues(getIDFields(sourcePointer));
    }

    private List<FieldPointer> getIDFields(SourcePointer sp) {
        // Caches ID fields per table, rebuilt with sp as their source. getValue relies on this
        // when it compares fields with contains and indexOf.
        if (!m_idFieldMap.containsKey(sp)) {
            if(i_operatingMode == OM_CACHED) {
                throw new RuntimeException("ID Field of table "+sp+" missing from cache.");
            }
            List<FieldPointer> ifl = m_children.get(sp.m_sDsnID).getIDField(sp.m_stable);
            List<FieldPointer> nifl = new Vector<FieldPointer>();
            for (FieldPointer idField : ifl) {
                nifl.add(new FieldPointer(sp,idField.m_sfieldID));
            }
            m_idFieldMap.put(sp, nifl);
        }
        return m_idFieldMap.get(sp);
    }

    @Override
    public String getFormInputName(FieldPointer field) {
        if (i_operatingMode > OM_NORMAL) {
            throw new RuntimeException("Invalid call in cached mode.");
        }
        checkField(field);
        return m_children.get(field.m_source.m_sDsnID).getFormInputName(field);
    }

    @Override
    public int getRepeatCount(SourcePointer sourcePointer) {
        cache();
        checkSource(sourcePointer);
        if(i_operatingMode == OM_CACHED) {
            DSTContext context = getCurrentContext(sourcePointer);
            List [] l = m_rowIDsMap.get(context).toArray(new List[0]);
            return l.length;
        }
        // The underlying datasource is addressed by table only, with the DSN ID dropped.
        return m_children.get(sourcePointer.m_sDsnID).getRepeatCount(new SourcePointer(sourcePointer.m_stable));
    }

    /**
     * Gets the index showing which record is being pointed at in the iterator.
     */
    @Override
    public int getRepeatPointer(SourcePointer sourcePointer) {
        cache();
        checkSource(sourcePointer);
        if(i_operatingMode == OM_CACHED) {
            // Unboxing throws NullPointerException if no pointer was ever set for this table.
            return (m_repeatPointerMap.get(sourcePointer)).intValue();
        }
        return m_children.get(sourcePointer.m_sDsnID).getRepeatPointer(new SourcePointer(sourcePointer.m_stable));
    }

    @Override
    public void setRepeatPointer(SourcePointer sourcePointer, int pointer) {
        setRepeatPointer(sourcePointer, pointer, false);
    }

    private Set<String> getJoinedTableNames(SourcePointer sp) {
        /* gets tables joined to the given table */
        Set<String> joinedTableNames = null;
        if (m_joinTableNamesMap.containsKey(sp)) {
            joinedTableNames = m_joinTableNamesMap.get(sp);
        }
        else {
            // In playback the joined tables must have been recorded during the caching pass.
            if (i_operatingMode == OM_CACHED) {
                throw new RuntimeException("Uncached referencedTableSet.");
            }
            joinedTableNames = m_children.get(sp.m_sDsnID).getJoinedTableNames(sp.m_stable);
            m_joinTableNamesMap.put(sp, joinedTableNames);
        }
        return joinedTableNames;
    }

    private List<List<String>> getAllRowIDs(SourcePointer anchor) {
        List<List<String>> allRowIDs = new Vector<List<String>>();
        DBLayoutDataSource layoutDataSource = m_children.get(anchor.m_sDsnID);
        // Walks every row to read its key, then restores the original pointer so the render in
        // progress is left where it was.
        int currentRepeatPointer = layoutDataSource.getRepeatPointer(anchor);
        for (int i = 0; i < layoutDataSource.getRepeatCount(anchor); i++) {
            m_children.get(anchor.m_sDsnID).setRepeatPointer(anchor,i);
            allRowIDs.add(layoutDataSource.getValues(getIDFields(anchor)));
        }
        m_children.get(anchor.m_sDsnID).setRepeatPointer(anchor, currentRepeatPointer);
        return allRowIDs;
    }

    /**
        Sets the current row of a table and resets the tables joined to it to their first row.
     */
    private void setRepeatPointer(SourcePointer sp, int pointerValue, boolean isJoinedTable) {
        /* Caution: May be called recursively to ensure joined layout datasources reflect the current pointer position*/
        checkSource(sp);
        // Only the top-level table is moved in the underlying datasource. Joined tables follow
        // from it.
        if (i_operatingMode != OM_CACHED && !isJoinedTable) {
            /* Don't mark underlying datasource if we are recursing for a joined table */
            m_children.get(sp.m_sDsnID).setRepeatPointer(new SourcePointer(sp.m_stable), pointerValue);
        }
        if (i_operatingMode == OM_CACHING) {
            DSTContext context = getCurrentContext(sp);
            // Every row's key is recorded on the first visit of a context, so playback can address
            // rows by pointer.
            if (!m_rowIDsMap.containsKey(context)) {
                // Use this chance to instantiate and cache all IDs for the provided table
                m_rowIDsMap.put(context, getAllRowIDs(sp));
            }
        }
        if (i_operatingMode != OM_NORMAL) {
            // ensure that cached data is used
            m_repeatPointerMap.put(sp, new Integer(pointerValue));
            for (Iterator it = getJoinedTableNames(sp).iterator(); it.hasNext();) {
                SourcePointer childSP = new SourcePointer(sp.m_sDsnID, ((String)it.next()));
                setRepeatPointer(childSP, 0, true);
            }
            // Only the top-level change notifies handlers, so one pointer move advances each
            // aggregate at most once.
            if (!isJoinedTable) {
                for (AggregateHandler ah : m_callerAggregateMap.values()) {
                    ah.pointerAltered();
                }
            }
        }
    }

    @Override
    public IMSession getSession() {
        return m_is;
    }

    public LayoutRoot getRoot() {
        return m_root;
    }

    public String getExprValue(LayoutPart referrer, String expression) {
        cache();
        IMExpressionEvaluator imee = new IMExpressionEvaluator();
        IMExpressionContextCDS ieccds = new IMExpressionContextCDS(this, referrer);
        String sval;
        try {
            sval = imee.getExpressionValue(expression, ieccds).getValue();
        } catch (IMException imex) {
            return " --- (<i>" + imex + "</i>)";
        } catch (Throwable t) {
            throw new RuntimeException("in "+referrer.getParent().getID()+"/"+referrer.getID()+": "+Helper.toString(t));
        }
        // Unlike field values, expression results feed the aggregators in every mode, but only
        // when non-null.
        if (sval != null && m_referencedAggregateMap.containsKey(referrer.getID())) {
            // Propogate the calulated value to the various aggregators
            Set<AggregateHandler> handlers = m_referencedAggregateMap.get(referrer.getID());
            for (AggregateHandler ah : handlers) {
                ah.macroAccessed(sval);
            }
        }
        return (sval == null ? "" : sval);
    }

    @Override
    public String getValue(FieldPointer field) {
        cache();
        checkField(field);
        if (field.m_sAggregateFunction != null) {
            AggregateHandler ah = m_callerAggregateMap.get(new StrictFieldPointer(field));
            return ah.getValue();
        }
        else if (getRepeatCount(field.m_source)<1) {
            return null;
        }

        ValueWrapper vw = null;
        FieldInstancePointer fip = null;
        if (i_operatingMode == OM_CACHED || i_operatingMode == OM_CACHING) {
            List<String> rowID = null;
            if(i_operatingMode == OM_CACHED) {
                DSTContext context = getCurrentContext(field.m_source);
                // Row should have been cached during initialization
                if( !m_rowIDsMap.containsKey(context) ) {
                    throw new RuntimeException("RowID could not be determined.");
                }
                rowID = m_rowIDsMap.get(context).get(getRepeatPointer(field.m_source));
            }
            else {
                // caching, so fetch the row ID from the underlying datasource
                rowID = m_children.get(field.m_source.m_sDsnID).getIDFieldVals(field.m_source.m_stable);
            }

            if (rowID == null) {
                Helper.DEBUG("ContainerDataSource.", "field="+field);
                return null;
            }

            List<FieldPointer> idFields = getIDFields(field.m_source);
            // ID field values come straight from the row key, without a value lookup.
            if (idFields.contains(field)) {
                // field is an ID field, so locate it in the keys
                return rowID.get(idFields.indexOf(field));
            }
            else {
                fip = new FieldInstancePointer(field, rowID);
                if (m_valueCache.containsKey(fip)) {
                    vw = m_valueCache.get(fip);
                    if (vw == null) {
                        throw new RuntimeException("field="+fip);
                    }
                }
                else {
                    // In playback every non-ID value must have been recorded in the caching pass.
                    if (i_operatingMode == OM_CACHED) {
                        throw new RuntimeException("Field missing from cache: "+fip);
                    }
                }
            }
        }
        // In OM_NORMAL fip stays null, and values are read live and never stored.
        if (vw == null) {
            vw = new ValueWrapper(m_children.get(field.m_source.m_sDsnID).getValue(field));
            if (i_operatingMode == OM_CACHING) {
                m_valueCache.put(fip, vw);
            }
        }
        // Field values feed aggregators only while caching. Playback reads the recorded slots
        // instead.
        if (i_operatingMode == OM_CACHING && field.m_container != null && m_referencedAggregateMap.containsKey(field.m_container.getID())) {
            Set<AggregateHandler> handlers = m_referencedAggregateMap.get(field.m_container.getID());
            for (AggregateHandler ah : handlers) {
                ah.macroAccessed(vw.m_sValue);
            }
        }
        return vw.m_sValue;
    }

    @Override
    public String getValue(FieldPointer field, String defaultVal) {
        String val = getValue(field);
        return (val == null ? defaultVal : val);
    }

    @Override
    public boolean isEditable(FieldPointer field) {
        if (i_operatingMode > OM_NORMAL) {
            throw new RuntimeException("Invalid call in cached mode.");
        }
        checkField(field);
        return m_children.get(field.m_source.m_sDsnID).isEditable(field);
    }

    @Override
    public boolean isEditable(SourcePointer source) {
        if (i_operatingMode > OM_NORMAL) {
            throw new RuntimeException("Invalid call in cached mode.");
        }
        return m_children.get(source.m_sDsnID).isEditable(source);
    }

    public int getOperatingMode() {
        return i_operatingMode;
    }
}
