/*
 * Manual entry point that calls DBLayoutFactory.getDefaultDBLDS with null and "schLog".
 */
package mellevex.util;

import mellevex.layout.datasource.DBLayoutFactory;

public class Test {
    public Test() {

    }

    public static void main(String args[]) {
      DBLayoutFactory.getDefaultDBLDS(null,"schLog");
    }
}
