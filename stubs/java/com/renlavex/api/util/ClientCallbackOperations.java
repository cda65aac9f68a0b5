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
 * The client callback as a plug-in sees it: every call goes to the client end
 * ({@link ClientCallbackRMI}) that it was made for.
 */
public class ClientCallbackOperations {

	private final ClientCallbackRMI clientCallbackRMI;

	public ClientCallbackOperations(ClientCallbackRMI clientCallbackRMI) {
		if (clientCallbackRMI == null) {
			throw new IllegalArgumentException("clientCallbackRMI is null");
		}
		this.clientCallbackRMI = clientCallbackRMI;
	}

	public ClientCallbackRMI getClientCallbackRMI() {
		return clientCallbackRMI;
	}

	public void displayError(String message) throws ServerException, RemoteException {
		clientCallbackRMI.displayError(message);
	}

	public void displayWarning(String message) throws ServerException, RemoteException {
		clientCallbackRMI.displayWarning(message);
	}

	public void displayInfo(String message) throws ServerException, RemoteException {
		clientCallbackRMI.displayInfo(message);
	}

	public void displayMessage(String message) throws ServerException, RemoteException {
		clientCallbackRMI.displayMessage(message);
	}

	public void displayPopup(String title, String message, PopupType popupType) throws ServerException, RemoteException {
		clientCallbackRMI.displayPopup(title, message, popupType);
	}

	public void updateStatus(String status, double percentComplete) throws ServerException, RemoteException {
		clientCallbackRMI.updateStatus(status, percentComplete);
	}

	public void updatePercentComplete(double percentComplete) throws ServerException, RemoteException {
		clientCallbackRMI.updatePercentComplete(percentComplete);
	}

	public void updateMessage(String message) throws ServerException, RemoteException {
		clientCallbackRMI.updateMessage(message);
	}

	public boolean isAborted() throws ServerException, RemoteException {
		return clientCallbackRMI.isAborted();
	}

	/** True for OK, false for Cancel. */
	public boolean showOkCancelDialog(String title, String message) throws ServerException, RemoteException {
		return clientCallbackRMI.showOkCancelDialog(title, message);
	}

	/** True for Yes, false for No or a closed dialog. */
	public boolean showYesNoDialog(String title, String message) throws ServerException, RemoteException {
		return clientCallbackRMI.showYesNoDialog(title, message);
	}

	/** The picked options (typed as the caller expects them), or null if the dialog was cancelled. */
	public <T> List<T> showListDialog(String title, List<?> options, boolean multiSelect, User user)
			throws ServerException, RemoteException {
		return clientCallbackRMI.showListDialog(title, options, multiSelect, user);
	}

	/** The entered field values by field name, or null if the dialog was cancelled. */
	public Map<String, Object> showFieldEntryDialog(String title, String message, DataFieldDefinitions definitions)
			throws ServerException, RemoteException {
		return clientCallbackRMI.showFieldEntryDialog(title, message, definitions);
	}

	/** The entered rows, or null if the dialog was cancelled. */
	public List<Map<String, Object>> showTableEntryDialog(String title, String message, DataFieldDefinitions definitions,
			List<Map<String, Object>> rows) throws ServerException, RemoteException {
		return clientCallbackRMI.showTableEntryDialog(title, message, definitions, rows);
	}

	/** The path of the file the user picked, or null if the dialog was cancelled. */
	public String showFileDialog(String title, String fileExtension) throws ServerException, RemoteException {
		return clientCallbackRMI.showFileDialog(title, fileExtension);
	}

	/** The paths of the files the user picked, or null if the dialog was cancelled. */
	public List<String> showMultiFileDialog(String title, String fileExtension) throws ServerException, RemoteException {
		return clientCallbackRMI.showMultiFileDialog(title, fileExtension);
	}

	public RemoteInputStream openFileInputStream(String filePath) throws ServerException, RemoteException {
		return clientCallbackRMI.openFileInputStream(filePath);
	}

	public void writeBytes(byte[] bytes, String fileName) throws ServerException, RemoteException {
		clientCallbackRMI.writeBytes(bytes, fileName);
	}
}
