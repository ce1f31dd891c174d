package mellevex.expression;

import mellevex.TestSupport;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * bin/run mellevex.expression.IMExpressionContextLayout: the tail of the aggregate subselect of
 * the study list, which runs as a correlated subquery of the studies.
 */
public class IMExpressionContextLayoutTest
{
    @Test
    public void mainPrintsTheAggregateTailOfTheStudyList() throws Exception
    {
        String tail = TestSupport.runMain(IMExpressionContextLayout.class).trim();
        assertEquals("from Dcstudy as x where x.STYIUID=Dcstudy.STYIUID group by STYIUID", tail);
        TestSupport.clear("Dcstudy");
        TestSupport.sql("insert into Dcstudy (STYIUID, NUMOBJECTS) values ('1', 4), ('2', 6)");
        assertEquals("6", TestSupport.rows("select (select max(NUMOBJECTS) " + tail + ") from Dcstudy where STYIUID='2'").get(0)[0]);
    }
}
