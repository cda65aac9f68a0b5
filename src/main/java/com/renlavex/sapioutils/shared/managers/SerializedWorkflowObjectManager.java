/*
 * Stores Serializable objects for the active workflow as Base64 text in preference set 3, keyed by
 * the active workflow ID, with one entry per variable name. storeObject and removeStoredObject
 * read the whole preference map, change one entry and write it back, so other variables are kept.
 * getStoredObject reverses the encoding with Java deserialization. removeAllObjectsStored deletes
 * the workflow's whole preference set.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class SerializedWorkflowObjectManager extends ManagerBase {

  public SerializedWorkflowObjectManager(ManagerContext managerContext) {
    this.managerContext = managerContext;
    setManagerContext(managerContext);
  }

  /**
   * Serializes an object and stores it in the preferences map
   *
   * @param objectToStore the object
   */
  public <S extends Serializable> void storeObject(String variableName, S objectToStore)
      throws IOException, ServerException {

    // The stream is closed before toByteArray so every buffered byte is in the array.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(objectToStore);
    oos.close();

    Base64 base64Coder = new Base64();
    // Base64 output is ASCII, so the default charset does not change the text.
    String serializedString = new String(base64Coder.encode(baos.toByteArray()));

    // Read-modify-write: the whole map is fetched so other stored variables survive the write
    // below.
    Map<String, String> workflowPrefs =
        dataMgmtServer.getSystemManager(this.user).getPreferences(3,
            "" + managerContext.getActiveWorkflow().getActiveWorkflowId());

    workflowPrefs.put(variableName, serializedString);

    dataMgmtServer.getSystemManager(this.user).setPreferences(3,
        "" + managerContext.getActiveWorkflow().getActiveWorkflowId(), workflowPrefs);
  }

  /**
   * retrieve a previously stored object from the preferences map
   *
   * @return the object
   */
  public Object getStoredObject(String variableName)
      throws ServerException, IOException, ClassNotFoundException {

    Map<String, String> workflowPrefs =
        dataMgmtServer.getSystemManager(this.user).getPreferences(3,
            "" + managerContext.getActiveWorkflow().getActiveWorkflowId());

    // An absent variable returns null, the same result as a stored null object.
    if (!workflowPrefs.containsKey(variableName)) {
      return null;
    }

    Base64 base64Coder = new Base64();
    byte[] data = base64Coder.decode(workflowPrefs.get(variableName));
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
    // The caller must cast the result, and a class not on the classpath raises
    // ClassNotFoundException.
    Object decodedObject = ois.readObject();
    ois.close();
    return decodedObject;
  }


  /**
   * delete an object from the preferences map
   */
  public void removeStoredObject(String variableName) throws RemoteException, ServerException {

    Map<String, String> workflowPrefs =
        dataMgmtServer.getSystemManager(this.user).getPreferences(3,
            "" + managerContext.getActiveWorkflow().getActiveWorkflowId());

    // An absent variable causes no server writes.
    if (!workflowPrefs.containsKey(variableName)) {
      return;
    }

    // The stored set is then deleted and rewritten from this map without the removed entry;
    // writing before deleting would lose every entry.
    workflowPrefs.remove(variableName);

    // remove all objects stored
    removeAllObjectsStored();

    // then write back the remaining objects
    dataMgmtServer.getSystemManager(this.user).setPreferences(3,
        "" + managerContext.getActiveWorkflow().getActiveWorkflowId(), workflowPrefs);

  } 

  /**
   * Deletes all objects stored for the active workflow.
   */
  public void removeAllObjectsStored() throws RemoteException, ServerException {

    // Removes the entire preference entry for the active workflow, not single variables.
    dataMgmtServer.getSystemManager(this.user).deletePreferences(3,
        "" + managerContext.getActiveWorkflow().getActiveWorkflowId());
  }

}
