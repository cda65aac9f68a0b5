/*
 * Orders record pairs by their data type's sort-key fields, applying a FieldMapSortKeyComparator
 * to each pair's field map.
 */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.rmi.RemoteException;
import java.util.Comparator;

public class RecMapPairSortKeyComparator extends ManagerBase implements Comparator<RecMapPair> {

   private FieldMapSortKeyComparator mapComparator;

   public RecMapPairSortKeyComparator(String dataTypeName, ManagerContext managerContext) throws RemoteException, ServerException {
      this.setManagerContext(managerContext);
      // The sort keys are loaded once here through the protected constructor and an explicit
      // setFieldSortOrder, so changes to the server's sort keys after construction are not seen by
      // this instance.
      this.mapComparator = new FieldMapSortKeyComparator(managerContext);
      this.mapComparator.setFieldSortOrder(dataTypeName);
   }

   @Override
   public int compare(RecMapPair pair1, RecMapPair pair2) {
      return this.mapComparator.compare(pair1.getFields(), pair2.getFields());
   }
}
