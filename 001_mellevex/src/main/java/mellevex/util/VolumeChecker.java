/*
 * Tracks the number and total size of studies over the fourteen days before today. It caches each
 * day's figures in VAR/volume_info.prp and runs collectstudies.sh for each day not cached. The
 * static initializer loads the file and calls fillMap. getVolume and getCount call fillMap again
 * whenever yesterday is missing from the map, which happens once the date has moved on. The
 * predict methods scale the fourteen-day totals to 365 days.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class VolumeChecker
{
    public static final int DAYS_COUNT=14;
    private static final java.lang.String VOL_FILE_NAME = mellevex.imsession.IMEnvBase.getEnv("VAR")+"/volume_info.prp";
    /**
     * Keys are yyyy-MM-dd dates, and values are {count, size} strings as printed by the script.
     */
    private static java.util.Map<String,String[]> VOLUME_MAP = new java.util.HashMap<String,String[]>();
    private static double sumSize;
    private static long sumCount;
    
    static
    {
      String fileBuf = Helper.readTextFile(VOL_FILE_NAME);
      if(fileBuf!=null && fileBuf.length()>0){
        StringTokenizer st=new StringTokenizer(fileBuf, "\n");
        while(st.hasMoreTokens())
        {
          String line = st.nextToken();
          StringTokenizer st2 = new StringTokenizer(line);
          // Each line must hold three whitespace-separated tokens, or nextToken throws during
          // class initialization.
          String date = st2.nextToken();
          String count = st2.nextToken();
          String size = st2.nextToken();
          VOLUME_MAP.put(date,new String[]{count,size});
        }
      }
      fillMap();
    }

    private static String getBackDate(int daysBack){
      Date cd=new Date();
      GregorianCalendar gc=new GregorianCalendar();
      gc.setTime(cd);
      // daysBack 0 gives today and 1 gives yesterday. MONTH is zero-based, hence the +1 below, and
      // month and day are padded to two digits.
      gc.add(GregorianCalendar.DAY_OF_MONTH,-1*daysBack);
      StringBuffer date=new StringBuffer(String.valueOf(gc.get(GregorianCalendar.YEAR)));
      date.append("-"+Helper.getIntWithZeros((gc.get(GregorianCalendar.MONTH)+1),2));
      date.append("-"+Helper.getIntWithZeros((gc.get(GregorianCalendar.DAY_OF_MONTH)),2));
      return date.toString(); //yyyy-MM-dd
      }

    private static String[] getBackVolume(int daysBack){
      String date=getBackDate(daysBack);
      // Runs the script with the same start and end date for one day. Its first output line must
      // read "TOTAL <count> <size>", otherwise the method returns null, as it does for a nonzero
      // exit code.
      String[] cmds=new String[]{IMEnvBase.getEnv("LOG_HOME")+"/collectstudies.sh","-s",date,"-e",date};
      RunCommandResult rcr=Helper.runCommandEx(cmds);
      if(rcr.exitCode!=0){
        Helper.DEBUG("VolumeChecker.getBackVolume",""+rcr);
        return null;
        }
      StringTokenizer st=new StringTokenizer(rcr.output,"\n");
      String line = st.nextToken();
      st=new StringTokenizer(line);
      if("TOTAL".equals(st.nextToken())){
        return new String[]{st.nextToken(),st.nextToken()};
        }
      else{
        Helper.DEBUG("VolumeChecker.getBackVolume",""+rcr);
        return null;
        }
      }

    private static void fillMap(){
      Map<String,String[]> old=VOLUME_MAP;
      // A new map is built, so days that slipped out of the window are dropped, and both sums are
      // recomputed from scratch.
      VOLUME_MAP=new HashMap<String,String[]>();
      sumCount=0;
      sumSize=0.0;
      boolean isNecessaryToWriteFile=false;
      // i runs from 1 to 14: yesterday back to fourteen days ago, never today.
      for(int i=1;i<(DAYS_COUNT+1);i++){
        String date = getBackDate(i);
        if(old.containsKey(date)){
          VOLUME_MAP.put(date,old.get(date));
          }
        else{
          String[] vol=getBackVolume(i);
          // a day the script failed for is left out, and asked for again next time
          if(vol==null) continue;
          VOLUME_MAP.put(date,vol);
          isNecessaryToWriteFile=true;
          }
        sumCount+=Long.parseLong(VOLUME_MAP.get(date)[0]);
        sumSize+=Double.parseDouble(VOLUME_MAP.get(date)[1]);
        }
      if(isNecessaryToWriteFile){
        // The file is rewritten only when a day was newly fetched, with lines oldest first and
        // failed days left out.
        StringBuffer sb=new StringBuffer(420);
        for(int i=0;i<DAYS_COUNT;i++){
          String day=getBackDate(DAYS_COUNT-i);
          String[] vol=VOLUME_MAP.get(day);
          if(vol==null) continue;
          sb.append(day+" "+vol[0]+" "+vol[1]+"\n");
          }
        Helper.writeTextFile(VOL_FILE_NAME,sb.toString());
	}
      }

    public static double getVolume(){
      // Despite its name, this holds yesterday's date; if the script failed for yesterday, every
      // call runs fillMap again.
      String today=getBackDate(1);
      synchronized(VolumeChecker.class){
        if(!VOLUME_MAP.containsKey(today)){
          fillMap();
          }
        }
      return sumSize;
      }

    public static long getCount(){
      String today=getBackDate(1);
      synchronized(VolumeChecker.class){
        if(!VOLUME_MAP.containsKey(today)){
          fillMap();
          }
        }
      return sumCount;
      }

    public static long predictAnnualCount(){
      // Integer arithmetic: 140 studies in 14 days gives 140*365/14 = 3650, and any remainder is
      // truncated.
      return (getCount()*365)/DAYS_COUNT;
      }

    public static double predictAnnualVolume(){
      return (getVolume()*365.00)/DAYS_COUNT;
      }
    }
