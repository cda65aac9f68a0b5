/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.util;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.io.RemoteInputStream;
import com.renlavex.api.user.User;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The client end of the client callback: what the user's screen shows and answers. The host's
 * in-memory client is {@link HostClientCallback}; plug-ins reach it through
 * {@link ClientCallbackOperations}. A dialog that the user cancels answers null (false for the
 * yes/no and ok/cancel dialogs).
 */
public interface ClientCallbackRMI {

	void displayError(String message) throws RemoteException;

	void displayWarning(String message) throws RemoteException;

	void displayInfo(String message) throws RemoteException;

	void displayMessage(String message) throws RemoteException;

	void displayPopup(String title, String message, PopupType popupType) throws RemoteException;

	void updateStatus(String status, double percentComplete) throws RemoteException;

	void updatePercentComplete(double percentComplete) throws RemoteException;

	void updateMessage(String message) throws RemoteException;

	boolean isAborted() throws RemoteException;

	boolean showOkCancelDialog(String title, String message) throws RemoteException;

	boolean showYesNoDialog(String title, String message) throws RemoteException;

	<T> List<T> showListDialog(String title, List<?> options, boolean multiSelect, User user) throws RemoteException;

	Map<String, Object> showFieldEntryDialog(String title, String message, DataFieldDefinitions definitions)
			throws RemoteException;

	List<Map<String, Object>> showTableEntryDialog(String title, String message, DataFieldDefinitions definitions,
			List<Map<String, Object>> rows) throws RemoteException;

	String showFileDialog(String title, String fileExtension) throws RemoteException;

	List<String> showMultiFileDialog(String title, String fileExtension) throws RemoteException;

	/** A stream over a file the user picked on the client, or null if there is no such file. */
	RemoteInputStream openFileInputStream(String filePath) throws RemoteException;

	/** Hands a file to the client (a download). */
	void writeBytes(byte[] bytes, String fileName) throws RemoteException;
}
