/*
 * Compresses study objects in place with DCMTK's dcmcjpeg. The parameter form offers Lossless or
 * Lossy, and processParamInput keeps the choice in m_prop under COMPRESSION. runAction1 encodes
 * each visible file of the study's data folder into a temporary file beside it. Only after a
 * successful run does the temporary file replace the object, and the object's cached descriptions
 * are then deleted. The session output gets the count of replaced objects.
 */
package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Compress action: the image objects of each new study are compressed in place with DCMTK's
 * JPEG encoder, lossless (default) or lossy. Objects that can't be compressed that way (already
 * compressed, no image) stay as they are.
 */
public class DcCompress
    extends DcAction
{
    public DcCompress()
    {
        // the constructor does nothing - the only work done here is to
        // implicitly call the constructor of DcAction.
    }

    // -------------------------------------------------------------------------

    public String createParamInput( IMSession in_session )
    {
        // An unset or unknown value shows Lossless as selected.
        String compression = m_prop.getProperty( PROP_COMPRESSION, LOSSLESS );
        return "</TR><TR class=BgShadow><TD align=right>Compression:</TD><TD><SELECT name=\"cCompression\">"
            + "<OPTION VALUE=\"" + LOSSLESS + "\"" + ( LOSSY.equals( compression ) ? "" : " selected" ) + ">" + LOSSLESS
            + "<OPTION VALUE=\"" + LOSSY + "\"" + ( LOSSY.equals( compression ) ? " selected" : "" ) + ">" + LOSSY
            + "</SELECT></TD></TR>\n";
    }

    public void processParamInput(
        Map<String, String[]> in_params, IMSession in_session )
    {
        String[] compression = in_params.get( "cCompression" );
        // Anything other than exactly "Lossy", including a missing field, stores Lossless.
        if( compression != null && compression.length > 0 && LOSSY.equals( compression[ 0 ] ) )
        {
            m_prop.setProperty( PROP_COMPRESSION, LOSSY );
        }
        else
        {
            m_prop.setProperty( PROP_COMPRESSION, LOSSLESS );
        }
    }

    public String getExtension()
    {
        return EXTENSION;
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Running this action requires the "E" right.
     */
    public String getReqRights()
    {
        return "E";
    }

    public void runAction1( IMSession session, String in_study )
        throws IOException
    {
        String dir = RepositoryHandler.getLocation( RepositoryHandler.DATA, in_study );
        // A study without a data location or a readable folder only gets a message.
        File[] objects = ( dir == null ) ? null : new File( dir ).listFiles();
        if( objects == null )
        {
            session.out.println( " - " + in_study + " is not here<BR>" );
            return;
        }
        // These are dcmcjpeg options: "+ee" for lossy baseline encoding and "+e1" for lossless
        // encoding.
        String encoding = LOSSY.equals( m_prop.getProperty( PROP_COMPRESSION ) ) ? "+ee" : "+e1";
        int compressed = 0;
        for( int i = 0; i < objects.length; i++ )
        {
            // Skips subfolders and dot files, which include the ".compress." temporary files this
            // loop writes.
            if( !objects[ i ].isFile() || objects[ i ].getName().startsWith( "." ) )
            {
                continue;
            }
            // The temporary file sits in the same folder, so the atomic move below stays on one
            // file system.
            File tmp = new File( dir, ".compress." + objects[ i ].getName() );
            RunCommandResult result = Helper.runCommandEx( new String[] {
                IMEnvBase.getEnv( "DCMTK_HOME" ) + "/bin/dcmcjpeg", encoding,
                objects[ i ].getAbsolutePath(), tmp.getAbsolutePath() } );
            // Both a zero exit code and a non-empty output are required; otherwise the original is
            // left untouched.
            if( result.getExitCode() == 0 && tmp.length() > 0 )
            {
                // The atomic move replaces the object in one step. An IOException here leaves
                // runAction1, and the remaining objects are not compressed.
                Files.move( tmp.toPath(), objects[ i ].toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
                // the descriptions are made again from the compressed object
                new File( RepositoryHandler.getLocation( RepositoryHandler.PROCESSED, in_study ) + "/" + objects[ i ].getName() + ".desc" ).delete();
                // The descriptions in both the processed and the cache locations are removed.
                new File( RepositoryHandler.getLocation( RepositoryHandler.CACHE, in_study ) + "/" + objects[ i ].getName() + ".desc" ).delete();
                compressed++;
            }
            else
            {
                Helper.DEBUG( "Compress Action", objects[ i ] + " not compressed: " + result );
                tmp.delete();
            }
        }
        // Counts only the objects that were actually replaced.
        session.out.println( " - " + compressed + " objects of " + in_study + " compressed<BR>" );
    }

    public String getFID()
    {
        return FID;
    }

    // -------------------------------------------------------------------------

    static private final String PROP_COMPRESSION = "COMPRESSION";
    static private final String LOSSLESS = "Lossless";
    static private final String LOSSY = "Lossy";

    static private final String FID = "ACMP";

    static private final String EXTENSION = "compress";

    static private final String NAME = "Compress";
}
