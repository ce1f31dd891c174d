/*
 * Checks IMExpressionEvaluator in three ways. checkSyntax gives an expression's type. getValue
 * computes it from literals or a context. getSQL emits SQL that is run over Dcstudy through the
 * pacsStudy layout. studies() turns each formula's SQL into one value per study, in STYIUID order.
 * The tests cover a study list with calculated fields, error messages, fractions, and operator
 * priority with left-to-right grouping.
 */
package mellevex.expression;

import mellevex.TestSupport;
import mellevex.exception.IMException;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Expressions of calculated fields and layouts: the type (syntax check), the value and the SQL
 * over a layout's tables, run on the database; errors as the evaluator reports them; the operator
 * priorities.
 */
public class IMExpressionEvaluatorTest
{
    final IMExpressionEvaluator ev = new IMExpressionEvaluator();
    /**
     * An empty subclass of the base context, used where only literals and names the base context
     * knows appear.
     */
    final IMExpressionContext literals = new IMExpressionContext()
    {
    };

    /** The expression's SQL on the studies, one value per study (in STYIUID order). */
    String studies(String formula) throws Exception
    {
        List<String> values = new ArrayList<String>();
        // Study 1 comes first, so each list reads as [study 1, study 2].
        for (String[] row : TestSupport.rows("select " + ev.getSQL(formula, new IMExpressionContextLayout("pacsStudy"))
            + " from Dcstudy order by STYIUID"))
            values.add(row[0]);
        return values.toString();
    }

    @Test
    public void calculatedFieldsOfAStudyList() throws Exception
    {
        TestSupport.clear("Dcstudy", "SchedulerLog");
        TestSupport.sql("insert into Dcstudy (STYIUID, STYDATE, STYTIME, NUMSERIES, NUMOBJECTS, STYDESC, MODALITY) values"
            + " ('1','20240105','103000',2,10,'Head','CT'), ('2','19991231','235959',1,3,'Knee','MR')");
        // The log views are rebuilt over the plain log tables. Study 1 then gets two state-100
        // rows and a later state-50 row. Study 2 gets none, which is why the state-time formulas
        // give null for it.
        TestSupport.sql("create or replace view LogView as select * from SchedulerLog");
        TestSupport.sql("create or replace view LogArchiveView as select * from SchedulerLogArchive");
        TestSupport.sql("insert into SchedulerLog (LOGEVENTDATE, LOGEVENTTIME, LOGSTATE, STYIUID) values"
            + " ('20240106','090000',100,'1'), ('20240107','080000',100,'1'), ('20240108','090000',50,'1')");

        IMExpressionContextLayout ctx = new IMExpressionContextLayout("pacsStudy");
        assertEquals("number", ev.checkSyntax("NSER + NOBJ * 2", ctx));
        // checkSyntax records the column ids it met in the context; the TreeSet sorts them for a
        // stable compare.
        assertEquals("[NOBJ, NSER]", new java.util.TreeSet<String>(ctx.m_colids).toString());
        // Multiplication binds first: 2 + 10*2 = 22 and 1 + 3*2 = 7.
        assertEquals("[22, 7]", studies("NSER + NOBJ * 2"));
        // DATE joins STYDATE and STYTIME; adding 3600S to 19991231_235959 crosses into
        // 20000101_005959.
        assertEquals("[20240105_113000, 20000101_005959]", studies("DATE + 3600S"));
        // Age is in whole years: from 1999-12-31 to 2024-01-05 that is 24.
        assertEquals("[0, 24]", studies("age(20240105_000000, DATE)"));
        assertEquals("[Head (CT), Knee (MR)]", studies("DSCR + \" (\" + MODY + \")\""));
        assertEquals("[2, null]", studies("countif(MODY, \"CT\") + count(NSER)"));
        // sub gives seconds. Study 2 is 23:59:59 = 86399. Study 1 is 8771 days × 86400 + 37800 =
        // 757852200.
        assertEquals("[757852200, 86399]", studies("sub(DATE, 19991231_000000)"));
        // Final is state 100 (its SQL is '100' below), so the later state-50 row is not counted.
        assertEquals("[20240107_080000, null]", studies("maxstatetime(Final)"));
        assertEquals("[20240108_090000, null]", studies("maxstatetime(Read)"));
        assertEquals("[20240105_103000, 19991231_235959]", studies("max(DATE)"));
        assertEquals("[1, 1]", studies("min(NSER) - NSER + 1"));
        // A datetime minus a datetime has type interval.
        assertEquals("interval", ev.checkSyntax("sub(curdatetime(), DATE)", ctx));

        assertEquals("20240105_113000", ev.getValue("20240105_103000 + 3600S", literals));
        assertEquals("1800", ev.getValue("sub(20240105_103000, 20240105_100000)", literals));
        // The birthday of 6 January has not yet come on 5 January 2024, so the age is 43, not 44.
        assertEquals("43", ev.getValue("age(20240105_000000, 19800106_000000)", literals));
        assertEquals("n=6", ev.getValue("\"n=\" + add(1, 2, 3)", literals));
        assertEquals("'100'", ev.getSQL("Final", literals));
    }

    @Test
    public void errorsAreReportedAsTheEvaluatorReportsThem()
    {
        // Each message is compared exactly as the evaluator words it. In "1 + \"x\" - 2", 1 + "x"
        // is a string, so the later minus reports string and number.
        String[][] cases = {
            { "1 +", "Right parameter of operator '+' is missing (left parameter is1 ) !" },
            { "* 2", "Left parameter of operator '*' is missing (right parameter is 2) !" },
            { "foo(1)", "Undefined function: foo" },
            { "(1+2", "Bracket mismatch!" },
            { "\"abc", "Quote mismatch!" },
            { "age(1, 2)", "Function 'age' called with illegal types: number and number" },
            { "1 + \"x\" - 2", "Function 'Sub' called with illegal types: string and number" },
            { "20240105_103000 + 20240105_103000", "Function 'Add' called with illegal types: datetime and datetime" },
            { "min(1, 2)", "Function 'Min' called with 2 parameters" },
            { "NOSUCHCOLID", "Illegal variable: NOSUCHCOLID" } };
        // The fail call throws an AssertionError, which the catch of IMException does not take.
        for (String[] c : cases)
        {
            try
            {
                ev.checkSyntax(c[0], new IMExpressionContextLayout("pacsStudy"));
                fail(c[0]);
            }
            catch (IMException e)
            {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void numbersWithAFractionAreAdded() throws Exception
    {
        // DOSE is known as the number 2.5; any other name goes to the base context.
        IMExpressionContext dose = new IMExpressionContext()
        {
            public String getType(String s) throws IMException
            {
                return "DOSE".equals(s.trim()) ? IMExpression.TYPE_NUMBER : super.getType(s);
            }

            public String getValue(String s) throws IMException
            {
                return "DOSE".equals(s.trim()) ? "2.5" : super.getValue(s);
            }
        };
        assertEquals("4.5", ev.getValue("DOSE + 2", dose));
        // Once a fraction is involved the sum keeps one decimal: 2.5 + 2.5 gives "5.0".
        assertEquals("5.0", ev.getValue("add(DOSE, DOSE)", dose));
    }

    @Test
    public void multiplyAndDivideBindStrongerAndEqualPrioritiesGoLeftToRight() throws Exception
    {
        assertEquals("7", ev.getValue("1 + 2 * 3", literals));
        assertEquals("9", ev.getValue("(1 + 2) * 3", literals));
        // Left to right: (10 - 2) - 3 = 5, not 11; likewise 12 / 2 / 3 = 2, not 18.
        assertEquals("5", ev.getValue("10 - 2 - 3", literals));
        assertEquals("2", ev.getValue("12 / 2 / 3", literals));
        assertEquals("5", ev.getValue("2 * 3 - 4 / 4", literals));
        // getSQL brackets every operation, so the nesting shows the grouping chosen.
        assertEquals(" (  ( 10 - 2 )  - 3 ) ", ev.getSQL("10 - 2 - 3", literals));
        assertEquals(" ( 1 +  ( 2 * 3 )  ) ", ev.getSQL("1 + 2 * 3", literals));
        // A minus inside quotes stays text.
        assertEquals("a-b", ev.getValue("\"a-b\"", literals));
    }
}
