package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;

/**
 * Location related helper methods.
 */
public class LocationManager extends ManagerBase {

    public LocationManager(ManagerContext context) {
        this.setManagerContext(context);
    }


    /**
     * Returns eligible location for a given user
     *
     * @return Returns possible {@link String} userLocation or null if unsuccessful
     * @throws RemoteException
     * @throws ServerException
     */
    public String getUserLocation() throws RemoteException, ServerException {
        // A null prefix, such as from a group name without a colon, comes back as a null location.
        String userGroup = getUserLocationPrefix();
        return getUserLocation(userGroup);
    }


    /**
     * Returns correct {@link String} location for a given user's location prefix.
     * Valid prefixes are the ones listed in the "Location Mappings" pick list,
     * as entries of the form prefix:location.
     *
     * @param prefix Location prefix
     *
     * @return Returns the correct {@link String} user location associated with
     * the provided prefix or null if not found
     *
     * @throws RemoteException
     * @throws ServerException
     */
    public String getUserLocation(final String prefix) throws RemoteException, ServerException {
        if (prefix == null) return null;

        PickListConfig configs = this.dataMgmtServer.getPickListManager(user)
                .getPickListConfig("Location Mappings");

        if (configs == null) return null;

        String returnableUserLocation = null;
        for (String entry : configs.getEntryList()) {
            // Only the text between the first and second colon is used: "LAB1: North:x" gives
            // "North". The prefix is compared untrimmed; the location is trimmed.
            String[] vals = entry.split(":");

            // Entries with no colon, or with nothing after it, split into fewer than two parts and
            // are skipped.
            if (vals.length >= 2) {
                if (prefix.equals(vals[0])) {
                    returnableUserLocation = vals[1].trim();
                    // The first matching entry wins even if its location is blank, and later
                    // entries with the same prefix are not tried.
                    break;
                }
            }
        }

        if (returnableUserLocation == null || returnableUserLocation.isEmpty()) return null;

        return returnableUserLocation;
    }

    /**
     * Returns location prefix for a given user's {@link UserGroup}
     *
     * @return Returns possible {@link String} location prefix or null if unsuccessful
     * @throws RemoteException
     * @throws ServerException
     */
    public String getUserLocationPrefix() throws RemoteException, ServerException {
        UserGroup userGroup = user.getUserGroup();

        if (userGroup == null) return null;

        String groupName = user.getUserGroup().getGroupName();
        // "LAB1:Chemistry" yields the prefix "LAB1". A name with no colon, or with only a trailing
        // one, yields null.
        String[] vals = groupName.split(":");

        if (vals.length < 2) return null;

        return vals[0];
    }
}
