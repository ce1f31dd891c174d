/*
 * Describes a calculated column whose colid starts with x. The second character selects a layout,
 * and the expression stored in the calculated-fields directory under that layout type as colid.exp
 * is compiled into an SQL expression. The expression's type then fixes m_vr and m_dbtype.
 * isUpToDate() lets holders notice that the expression file has changed since construction.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.expression.IMExpression;
import mellevex.expression.IMExpressionContextLayout;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class CalculatedFieldDescriptor extends FieldDescriptor {

    private final long m_ltimeStamp; //-- time stamp
    private final String m_confFileName; //-- conf name
    public final IMExpression m_expression;
    public final String m_sexpr; // expr code
    public final Set<String> m_dependingColids;
    public final LayoutDescriptor m_layoutDescriptor;

    public boolean isUpToDate() {
        return new File(m_confFileName).lastModified() == m_ltimeStamp;
    }

    protected CalculatedFieldDescriptor(String colid) {

        // Every failure in this constructor surfaces as an unchecked RuntimeException, including
        // expression errors wrapped from IMException.
        if( !colid.startsWith("x") ) throw new RuntimeException("Not a calculated colid: "+colid);

        // colid needs at least two characters; a lone x throws StringIndexOutOfBoundsException
        // here.
        char layoutType = FieldPointer.maxRadDecode(""+colid.charAt(1)).charAt(0);
        m_layoutDescriptor = LayoutDescriptor.getLD4ListType(layoutType);

        if( m_layoutDescriptor==null )
            throw new RuntimeException("m_layoutDescriptor is null, listType: "+(int)layoutType+" colid: "+colid);


        //-- expression file lives in the calculated fields dir, per layout type
        m_confFileName = ConfigFileResult.getCalculatedFieldsDir() + "/" + m_layoutDescriptor.m_slayoutType + "/" + colid + ".exp";

        m_uiname = IMProperties.readValueFromFile(IMEnvBase.getEnv("CONF") + "/fieldNames.rec", colid);
        // The stamp is taken before the file is read, and isUpToDate() compares against it; a
        // deleted file reports lastModified 0.
        m_ltimeStamp = new File(m_confFileName).lastModified(); //-- time stamp;
        m_sexpr = Helper.readTextFile(m_confFileName); //-- expr code

        IMExpressionEvaluator evaluator = new IMExpressionEvaluator();
        IMExpressionContextLayout context = new IMExpressionContextLayout( m_layoutDescriptor.m_slayoutType );
        try {
            m_expression = evaluator.getExpressionSQL(m_sexpr, context); //-- typed SQL
        } catch (IMException e1) {
            throw new RuntimeException(e1);
        }

        // The context collects the referenced colids while getExpressionSQL runs, so it is read
        // only after evaluation.
        m_dependingColids = context.m_colids;
        String type = m_expression.getType();

        // number and interval map to INT, string and datetime map to CHAR, and any other type
        // aborts construction.
        if( "number"  .equals(type) ){ m_vr = "xn"; m_dbtype= "INT" ;} else
        if( "string"  .equals(type) ){ m_vr = "xs"; m_dbtype= "CHAR"; } else
        if( "datetime".equals(type) ){ m_vr = "xd"; m_dbtype= "CHAR"; } else
        if( "interval".equals(type) ){ m_vr = "xi"; m_dbtype= "INT" ; } else

        throw new RuntimeException("Invalid expression type: "+type);

        m_defsort = "";

        m_tableNames = new HashSet();
        m_tableNames.add( m_layoutDescriptor .m_stable );
        // For colid xAB the database name is CALC_AB.
        m_dbname = "CALC_"+colid.substring(1); //-- DB name
    }

    public String toString() {
        return "(dbName=\""+m_dbname+"\", uiName=\""+m_uiname+"\")";
    }
}
