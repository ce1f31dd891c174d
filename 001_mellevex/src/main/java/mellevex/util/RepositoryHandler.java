package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the resources of a study live on disk.
 * <ul>
 * <li>DATA: the study folder, $DICOM_DATA/&lt;study&gt;, holding the object files and the
 * .info folder (storestate.rec, prp.&lt;dev&gt;, fwdrules.&lt;dev&gt;, order, ...).</li>
 * <li>CACHE: $HASHED_CACHE/&lt;hashed id&gt; (see {@link DirHash}), e.g. extracted documents.</li>
 * <li>PROCESSED: $HASHED_PROCESSED/&lt;hashed id&gt;, e.g. description files.</li>
 * </ul>
 * An id holding a path separator, or "." / "..", has no location (null).
 */
public class RepositoryHandler
{
    public enum Repository
    {
        DATA, CACHE, PROCESSED
    }

    public static final Repository DATA = Repository.DATA;
    public static final Repository CACHE = Repository.CACHE;
    public static final Repository PROCESSED = Repository.PROCESSED;

    /** checkResourceStatus: the resource is in the repository */
    public static final int STATUS_PRESENT = 0;
    /** checkResourceStatus: the location can't be told (bad id or repository not configured) */
    public static final int STATUS_ERROR = 1;
    /** checkResourceStatus: the resource is not in the repository */
    public static final int STATUS_NOT_IN_REPOSITORY = 4;

    static String getRoot(Repository type)
    {
        switch (type)
        {
            case DATA:
                return IMEnvBase.getEnv("DICOM_DATA");
            case CACHE:
                return IMEnvBase.getEnv("HASHED_CACHE");
            case PROCESSED:
                return IMEnvBase.getEnv("HASHED_PROCESSED");
            default:
                return null;
        }
    }

    static boolean isHashed(Repository type)
    {
        return type != Repository.DATA;
    }

    static boolean isValidId(String id)
    {
        return id != null && id.length() > 0 && !".".equals(id) && !"..".equals(id)
            && id.indexOf('/') == -1 && id.indexOf('\\') == -1 && id.indexOf('\0') == -1;
    }

    /**
     * Returns the path of the resource, whether it exists or not; null when the id is invalid or
     * the repository is not configured.
     */
    public static String getLocation(Repository type, String id)
    {
        String root = (type == null) ? null : getRoot(type);
        if (root == null || !isValidId(id))
        {
            return null;
        }
        return root + "/" + (isHashed(type) ? DirHash.getHashed(id) : id);
    }

    /**
     * Creates the resource folder (and its parents) if missing and returns its path, or null when
     * it can't be created.
     *
     * @param empty when true, the content of an existing folder is removed first
     */
    public static String createDirectory(Repository type, String id, boolean empty)
    {
        String location = getLocation(type, id);
        if (location == null)
        {
            Helper.ERRORLOG("RepositoryHandler.createDirectory", "No location for " + type + "/" + id);
            return null;
        }
        File dir = new File(location);
        if (empty && dir.exists())
        {
            Helper.removeDirectoryRecursively(location);
        }
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            Helper.ERRORLOG("RepositoryHandler.createDirectory", "Could not create " + location);
            return null;
        }
        return location;
    }

    /**
     * Removes the resource (folder or file) with everything in it. The hash folders left empty
     * are removed too.
     */
    public static void removeResource(Repository type, String id)
    {
        String location = getLocation(type, id);
        if (location == null)
        {
            Helper.ERRORLOG("RepositoryHandler.removeResource", "No location for " + type + "/" + id);
            return;
        }
        Helper.removeDirectoryRecursively(location);
        if (isHashed(type))
        {
            // delete() refuses non-empty folders, so only empty hash levels go
            File parent = new File(location).getParentFile();
            if (parent.delete())
            {
                parent.getParentFile().delete();
            }
        }
    }

    /**
     * @return STATUS_PRESENT, STATUS_NOT_IN_REPOSITORY, or STATUS_ERROR when the location can't be
     *         told
     */
    public static int checkResourceStatus(Repository type, String id)
    {
        String location = getLocation(type, id);
        if (location == null)
        {
            return STATUS_ERROR;
        }
        return new File(location).exists() ? STATUS_PRESENT : STATUS_NOT_IN_REPOSITORY;
    }

    /**
     * Returns the ids of the resource folders of the repository, sorted; an empty array when the
     * repository can't be listed.
     */
    public static String[] listDirs(Repository type)
    {
        String root = getRoot(type);
        List<String> result = new ArrayList<String>();
        if (root == null)
        {
            Helper.ERRORLOG("RepositoryHandler.listDirs", "Repository " + type + " is not configured");
            return new String[0];
        }
        collectDirs(new File(root), isHashed(type) ? 2 : 0, result);
        String[] dirs = result.toArray(new String[0]);
        Arrays.sort(dirs);
        return dirs;
    }

    static void collectDirs(File dir, int levels, List<String> result)
    {
        File[] entries = dir.listFiles();
        if (entries == null)
        {
            return;
        }
        for (File entry : entries)
        {
            if (!entry.isDirectory() || entry.getName().startsWith("."))
            {
                continue;
            }
            if (levels == 0)
            {
                result.add(entry.getName());
            }
            else
            {
                collectDirs(entry, levels - 1, result);
            }
        }
    }
}
