package com.renlavex.sapioutils.interfaces;

import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.Map;

/**
 * An interface plugin authors can implement to generate Access Hub plugin credentials.
 */
public interface CredentialsBuilder {
	/**
	 * Do any necessary basic setup of your plugin class by providing a raw ManagerContext to the class for access.
	 * @param rawContext - A ManagerContext instance the plugin can use to perform its actions
	 */
	void setUp(ManagerContext rawContext);
	
	/**
	 * The string name to display to the user in the Access Hub to identify your plugin credential.
	 * @return - Display name for user to recognize your plugin credential in the Access Hub
	 */
	String getDisplayName();
	
	/**
	 * Essentially the class name of your plugin.
	 * @return - Access Hub credential file name without any file extension
	 */
	String getCredentialsName();
	
	/**
	 * The data that will be placed in your Access Hub plugin credential.
	 * @return - A bytes array to place within the Access Hub credential entry
	 * @throws Exception - If an error occurs building the credential bytes
	 */
	byte[] generateCredentials() throws Exception;
	
	/**
	 * Additional fields to include in the Access Hub credential entry.
	 * @return - A map of the additional fields to include
	 * @throws Exception - If an error occurs building the additional fields
	 */
	Map<String, Object>  includeAdditionalFields() throws Exception;
	
	/**
	 * Indicates if the contents of the credentials should be written to the stand alone plugins directory
	 * so they can be used outside of the Velox Server context.
	 * @return - True, if the output credential data should be written to the stand alone plugins directory.
	 */
	boolean outputToStandAlonePluginsDirectory();
	
	/**
	 * The name of the directory holding the stand alone executable of your plugin.
	 * @return - Name of the stand alone directory
	 */
	String getStandAloneDirectoryName();
	
	/**
	 * The output bytes expected by this plugin when executed outside of a server context.
	 * If this plugin does not have stand alone functionality, return null.
	 * @return A data array used by the plugin when run outside of a server context
	 * @throws Exception - If an error occurs retrieving the plugin data
	 */
	byte[] getStandAlonePluginBytes() throws Exception;
}
