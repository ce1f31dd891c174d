package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test script that logs every 10 ms for 2000 iterations, about 20 seconds, then returns 1.
 */
public class TestTask extends IMScript {

	protected boolean parseArguments( String[] args, Properties prop ) {
		return true;
	}

	protected int runCommand( Properties scriptProperties, int levelFlags, IMScriptContext ctx ) {

		for ( int i=0; i<2000; i++ ){
			int j = i/3;
			// i+j-j equals i, so the logged number is the loop counter.
			Helper.DEBUG("NewTaskd: TestTask running... " + (i+j-j));
			try {
				Thread.sleep(10);
			} catch ( InterruptedException irx ) {
				irx.printStackTrace();
			}
		}
		return 1;
	}
	
	protected List<String> getResources( Properties p ) {
		List<String> resources = new ArrayList<String>();
		resources.add( "System.NET.Devices:Rty" );
		return resources;
	}	

}
