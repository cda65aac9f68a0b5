package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds named Directory records under a parent and creates any that are missing, so each lookup
 * here also writes when nothing matches.
 */
public class DirectoryManager extends ManagerBase {
    public DirectoryManager (ManagerContext context) {
        this.setManagerContext(context);
    }

    /**
     * Returns the root level folder with the given directoryName,
     * creating it if necessary.
     * @param directoryName The name of the root level folder.
     * @return The root level directory with this name.
     */
    public DataRecord getRootLevelFolder(String directoryName)
            throws RemoteException, NotFound, IoError, ServerException {
        return getChildFolder(user.getRootDirectory(), directoryName);
    }

    /**
     * Retrieves the current month subfolder of the current year folder
     * under the designated root level folder, creating it if necessary.
     *
     * @param rootLevelDirectoryName The name of the root level folder
     * @return The monthly directory 'DataRecord', or null if the name is null
     * @throws NotFound
     * @throws IoError
     * @throws RemoteException
     * @throws ServerException
     */
    public DataRecord getMonthFolder (String rootLevelDirectoryName) throws NotFound, IoError, RemoteException, ServerException {
        if (rootLevelDirectoryName == null) {
            return null;
        }
        // "MMMM" gives the full month name in the JVM's default locale and time zone, so servers
        // with different locales create differently named month folders. A fresh formatter per
        // call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
        long currentTime = System.currentTimeMillis();
        String currentMonth = monthFormat.format(currentTime);

        DataRecord year = getYearFolder(rootLevelDirectoryName);

        return getChildFolder(year, currentMonth);
    }

    /**
     * Retrieves the current year (in the format yyyy) subfolder of the
     * designated root level folder, creating it if necessary.
     * @param rootLevelDirectoryName The name of the root level folder
     * @return The yearly directory, or null if the name is null
     */
    public DataRecord getYearFolder(String rootLevelDirectoryName) throws RemoteException, ServerException, NotFound, IoError {
        if (rootLevelDirectoryName == null) {
            return null;
        }
        // "yyyy" is the four-digit calendar year in the default time zone.
        long currentTime =  System.currentTimeMillis();
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String year = yearFormat.format(currentTime);

        return getChildFolder(rootLevelDirectoryName, year);
    }

    /**
     * See 'getChildFolder' defined below. This is a convenience method that retrieves the
     * root level directory for the given name before calling getChildFolder, in order
     * to support similar functionality as described below. It is generally advisable to use
     * the other method instead.
     * 
     * @param rootLevelDirectory
     * The name of the root level directory to use.
     * @param childDirectory
     * The name of the child directory to get or create.
     */
    public DataRecord getChildFolder(String rootLevelDirectory, String childDirectory)
            throws RemoteException, ServerException, NotFound, IoError {
        
        // A null name on either side returns null before any lookup, so no folder is ever created
        // with a null name.
        if (rootLevelDirectory == null || childDirectory == null) {
            return null;
        }
        DataRecord root = getRootLevelFolder(rootLevelDirectory);
        return getChildFolder(root, childDirectory);
    }
    
    /**
     * Returns the child of the given name which was stored in the given parent directory.
     * Directories are unique, so in this version of the function the directory
     * will be created if it does not already exist.
     * @param parent The parent directory. Must be an instance of "Directory".
     * @param childName The name of the desired child directory. Similarly, must be unique
     * under the parent directory.
     * @return The child directory with the given name, generated if necessary.
     */
    public DataRecord getChildFolder(DataRecord parent, String childName)
        throws RemoteException, ServerException, IoError {        
        //Argument check
        if (parent == null || childName == null) {
            return null;
        }
        
        //Query for any existing children.
        DataRecord[] children = parent.getChildrenOfType(
            "Directory", user
        );
        // The names are read by position: names.get(i) must be the DirectoryName of children[i],
        // so this list has to match the array in order and length.
        List<Object> names = dataRecordManager.getValueList(
            Arrays.asList(children), "DirectoryName", user
        );
        
        //If any children matched, return that child (base case)
        for (int i = 0; i < children.length; i++) {
            // The match is exact and case-sensitive. If names repeat, the first child in returned
            // order wins. Children whose name is null never match.
            if (childName.equals(names.get(i))) {
                return children[i]; //Base case
            }
        }
        
        //Otherwise, create the child record
        Map<String, Object> vals = new HashMap<>(1);
        vals.put("DirectoryName", childName);

        return parent.addChild("Directory", vals, user);
    }  //end getChildFolder
    
}
