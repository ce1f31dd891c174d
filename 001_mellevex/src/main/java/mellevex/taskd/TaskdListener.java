/*
 * Accepts local TCP connections and runs each one on its own thread as a TaskSession until Taskd
 * reports a stop. The port comes from JAVA_SERVER_PORT and falls back to 5555. When the port is
 * busy, binding is retried with growing waits. A short accept timeout lets the loop notice the
 * stop flag between connections. run blocks until shutdown, so it needs a thread of its own.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TaskdListener implements Runnable
{
   static boolean m_debug = true;
   int m_port;
   int m_backLog = 10;

   /**
    * Prefixes each message with the current thread's name. Because the method is static
    * synchronized, concurrent callers print whole lines one after another.
    */
   static synchronized void debugPrint( String _msg )
   {
      if ( m_debug )
         System.out.println( "[" + Thread.currentThread().getName() + "] " + _msg );
   }

   public TaskdListener()
   {
      m_port = 5555;
      // If the variable is missing or is not a number, the lookup or parse throws, the catch
      // ignores it, and m_port keeps 5555; a value of 6000, for example, gives port 6000.
      try
      {
         m_port = Integer.parseInt( IMEnvBase.getEnv( "JAVA_SERVER_PORT" ) );
      }
      catch ( Throwable ix )
      {
      }
      m_backLog = 10;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Runnable#run()
    */
   public void run()
   {
      if ( m_debug )
      {
         System.out.println( "Taskd Listener v1.0 started" );
         System.out.println( "Port: " + m_port );
         System.out.println( "Max Backlog: " + m_backLog );
         System.out.println( "Debug: " + ( m_debug ? "On" : "Off" ) );
         System.out.println( "-----------" );
      }
      ServerSocket serversoc = null;
      int tries = 0;
      while ( serversoc == null )
      {
         try
         {
            // Binds only to the address that "localhost" resolves to, so only local clients can
            // connect.
            serversoc = new ServerSocket( m_port, m_backLog, InetAddress.getByName( "localhost" ) );
            // Enable timeout.
            serversoc.setSoTimeout( 150 );
         }
         catch ( BindException bix )
         {
            System.err.println( "Cannot bind:" + bix );
            // The first ten failures wait 5*2^tries ms, doubling from 10 ms up to 5120 ms. Later
            // failures wait one second each until the counter passes its limit, and then run gives
            // up.
            if ( tries++ < 10 )
            {
               int msecs = ( 5 * ( int ) Math.pow( 2, tries ) );
               System.err.println( "Retry binding after " + msecs + " msecs" );
               try
               {
                  Thread.sleep( msecs );
               }
               catch ( InterruptedException irx )
               {
               }
            }
            else if ( tries++ < 300 )
            {
               System.err.println( "Retry binding after " + 1000 + " msecs" );
               try
               {
                  Thread.sleep( 1000 );
               }
               catch ( InterruptedException irx )
               {
               }
            }
            else
            {
               System.err.println( "Cannot bind for " + tries + " time. Exiting" );
               return;
            }
         }
         catch ( IOException ix )
         {
            // BindException is an IOException and is caught first, so only other socket errors
            // reach here, and they end the listener without a retry.
            System.err.println( "Cannot create socket:" + ix );
            return;
         }
      }
      while ( !Taskd.isStopped() )
      {
         try
         {
            TaskSession sess = null;
            // With the 150 ms timeout, accept throws SocketTimeoutException, an IOException, when
            // no client arrives, so the stop flag is checked again about every 150 ms.
            Socket soc = serversoc.accept();
            sess = new TaskSession( soc );
            Thread t = new Thread( sess );
            t.start();
            soc = null;
            sess = null;
         }
         catch ( IOException e )
         {
            // Do nothing; enter loop and check shutdown flag.
         }
      }
      System.out.println( "Taskd Listener has been stopped" );
      try
      {
         serversoc.close();
      }
      catch ( IOException ex )
      {
      }
      java.lang.System.gc();
      debugPrint( "Taskd Listener shutdown" );
   }
}
