/*
 * Installs a ZIP bundle into the installation directory. applyBundle moves the given file into
 * VAR/Bundles under a name made from the current time and the creator, then opens it. Each file
 * entry that isFileUploadAllowed accepts is extracted to the same relative path under HOME. Every
 * entry goes into one of three lists: applied, denied or failed. The lists become the text that is
 * written to a log beside the archive and returned to the caller. main runs this from a shell;
 * checkForBundleUpload runs it for a form upload.
 */
package mellevex.util;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class BundleManager
{
   // ==== HTML wrapped around the result message
   private static final String NORMAL_MESSAGE_PREFIX  = "</h3>";
   /**
    * The prefix closes an h3 element and the postfix opens one, so the message sits between them.
    */
   private static final String NORMAL_MESSAGE_POSTFIX = "<h3>";

   /**
    * Accepts only entry names under data/main/ or var/conf/, or exactly etc/product.conf. Wrapping
    * the name in slashes lets a single search catch .. at the start, middle or end. For example,
    * "data/main/../x" becomes "/data/main/../x/" and is refused.
    */
   private static final boolean isFileUploadAllowed( String name )
   {
      // Refuse entries that climb out of the allowed directories
      if( ("/" + name + "/").indexOf("/../") >= 0 )
         return false;
      if( name.startsWith("data/main/") )
         return true;
      else if( name.startsWith("var/conf/") )
         return true;
      else if( "etc/product.conf".equals(name) )
         return true;
      else
         return false;
   }

   /**
    * Never returns null. The file at filename is moved, not copied, so it leaves its old place.
    */
   public static final String applyBundle( String filename, String createdBy, boolean appendStyle )
   {
      List lsApplied = new Vector();
      List lsDenied = new Vector();
      List lsFailed = new Vector();
      
      File dir = new File( IMEnvBase.getEnv("VAR") + "/Bundles" );
      dir.mkdirs();
      // Slashes in the timestamp are replaced so they don't create subdirectories. The archive and
      // its log share this base name.
      String zipname = Helper.replace( Helper.getTimeDate(), "/", "-" ) + " " + createdBy;
      File zippedPackage =  new File( dir, zipname + ".zip" );
      String logfile = new File( dir, zipname + ".log" ).getAbsolutePath();
      
      ZipFile zf;
      
      try
      {
         // A failure to move or open the archive is logged and returned as the message, not
         // thrown. In both cases nothing is extracted.
         Helper.renameTo(new File( filename ), zippedPackage, true );
         try
         {
            zf = new ZipFile( zippedPackage );
         }
         catch( ZipException ex )
         {
            String s = "The file seems to be corrupted, or not a ZIP file at all.";
            Helper.writeTextFile( logfile, s );
            return s;
         }
      }
      catch( IOException ex )
      {
         String s = "Failed to move the bundle file to it's final place (" + zippedPackage.getAbsolutePath() + ").";
         Helper.writeTextFile( logfile, s );
         return s;
      }
      Enumeration files = zf.entries();
      while(files.hasMoreElements())
      {
         ZipEntry ze = (ZipEntry)files.nextElement();

         // Skip directories:
         if(ze.isDirectory())
            continue;

         // Skip illegal files:
         if( !isFileUploadAllowed(ze.getName()) )
         {
             lsDenied.add( ze.getName() );
             continue;
         }

         // The entry path stays relative to HOME, so var/conf/x lands in HOME/var/conf/x.
         File f = new File( IMEnvBase.getEnv("HOME") + "/" + ze.getName() );

         // The parent is never null here, because every accepted name contains a slash.
         f.getParentFile().mkdirs();

         OutputStream os = null;
         InputStream  is = null;

         f.delete();
         try
         {
            os = new FileOutputStream(f);
            is = zf.getInputStream(ze);
            int n;
            int BUFFER_SIZE = 2048;
            byte buf[] = new byte[BUFFER_SIZE];
            // read returns -1 only at the end of the entry. A read of 0 bytes writes nothing and
            // the loop goes on.
            while ((n = is.read(buf, 0, BUFFER_SIZE)) > -1) {
                os.write(buf, 0, n);
            }
            is.close();
            os.close();
         }
         catch( Exception ex )
         {
            // A copy error marks the entry failed and closes whichever stream was opened. The loop
            // then goes on, so one bad entry doesn't stop the rest.
            lsFailed.add( ze.getName() );
            try { if( is != null ) is.close(); } catch( IOException e ) {}
            try { if( os != null ) os.close(); } catch( IOException e ) {}
            continue;
         }

         lsApplied.add( ze.getName() );
      }
      try { zf.close(); } catch( IOException ex ) {}
      
      StringBuffer sb = new StringBuffer();
      
      if( !lsApplied.isEmpty() )
      {
         sb.append( "Applied:" );
         for( Iterator it = lsApplied.iterator(); it.hasNext(); )
         {
            String name = (String)it.next();
            sb.append( "\n  " + name );
         }
      }
      
      if( !lsDenied.isEmpty() )
      {
         sb.append( "\nDenied:" );
         for( Iterator it = lsDenied.iterator(); it.hasNext(); )
         {
            String name = (String)it.next();
            sb.append( "\n  " + name );
          }
      }
      
      if( !lsFailed.isEmpty() )
      {
         sb.append( "\nFailed:" );
         for( Iterator it = lsFailed.iterator(); it.hasNext(); )
         {
            String name = (String)it.next();
            sb.append( "\n  " + name );
          }
      }
      
      // Every file entry lands in one of the three lists, so an empty summary means the archive
      // held no file entries.
      if( sb.length() == 0 )
      {
         sb.append( "No files found in ZIP file." );
      }
      //
      // Write the actions that were performed to a log-file:
      //
      Helper.writeTextFile( logfile, sb.toString() );
      
      // This note is added after the log is written, so only the returned text names the log file.
      sb.append( "\n messages written to " + logfile );
      
      // With appendStyle the text is HTML-encoded for a page. main passes false and gets plain
      // text.
      return appendStyle ? NORMAL_MESSAGE_PREFIX + Helper.htmlEncode( sb.toString(), true, true ) + NORMAL_MESSAGE_POSTFIX
                         : sb.toString();
   }
    
   public static void main( String[] args )
   {
      if( args.length != 1 )
      {
         System.out.println( "Usage: java mellevex.util.BundleManager <BundleFile>\n" );
         return;
      }

      String filename = args[0];
      if( !(new File(filename)).exists() )
      {
          System.out.println( "The Bundle file \"" + filename + "\" does not exist.\n" );
          return;
      }
      
      System.out.println( applyBundle( filename, "shell_session", false ) );
   }
   
   /**
    * Acts only on a multipart request whose "bundle" parameter names an existing file. applyBundle
    * never returns null, so processing a bundle always ends in an IMGeneralException that carries
    * the summary, whatever the outcome.
    */
   public static final void checkForBundleUpload( IMSession session ) throws Exception
   {
      MultipartRequest mpr = session.getMpRequest();
      String bundle =  mpr.getParameter( "bundle" );

      if( mpr.isMultiPart() && bundle != null )
      {
         File bfile = new File( bundle );
         if( bfile.exists() )
         {
            String msg = applyBundle( bundle, session.regID, true );
            if( msg != null )
               throw new IMGeneralException( msg, "imadmin/dicomsrv.jsp", "Processing ZIP file", "/imadmin/dicomsrv.jsp" );
         }
      }
   }
}
