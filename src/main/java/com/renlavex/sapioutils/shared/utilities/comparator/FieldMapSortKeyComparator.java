/*
 * Orders field maps by the sort-key fields of one data type, read once from the server's field
 * definitions. setFieldSortOrder fills the field list, called either by the public constructor or
 * by a subclass or same-package caller after the protected one. compare then walks that list in
 * definition order.
 */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.google.common.collect.ComparisonChain;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.comparators.NullComparator;

public class FieldMapSortKeyComparator extends ManagerBase implements Comparator<Map<String, Object>> {

   /**
    * The no-argument NullComparator ranks null above every non-null value, so maps missing a
    * sort-key field go last; non-null values use their natural ordering.
    */
   private static final NullComparator NULL_COMPARATOR = new NullComparator();
   private List<String> fieldSortOrder = new ArrayList<String>();

   public FieldMapSortKeyComparator(String dataTypeName, ManagerContext managerContext) throws RemoteException, ServerException {
      this.setManagerContext(managerContext);
      this.setFieldSortOrder(dataTypeName);
   }

   protected FieldMapSortKeyComparator(ManagerContext managerContext) {
      this.setManagerContext(managerContext);
   }

   /**
    * Both constructors call setManagerContext before this, as it uses the inherited dataMgmtServer
    * and user; each call appends, so calling it twice lists the same fields twice.
    */
   protected void setFieldSortOrder(String dataTypeName) throws RemoteException, ServerException {
      DataFieldDefinitionManager dataFieldDefManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
      DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(dataTypeName);
      for (DataFieldDefinition dataFieldDef : dataFieldDefs.getDataFieldDefinitionList()) {
         if (dataFieldDef.sortKey) {
            this.fieldSortOrder.add(dataFieldDef.dataFieldName);
         }
      }

   }

   @Override
   public int compare(Map<String, Object> fields1, Map<String, Object> fields2) {
      // The first field that differs decides: with sort keys A then B, maps equal on A are ordered
      // by B, and with no sort keys every pair compares as 0.
      ComparisonChain chain = ComparisonChain.start();
      for (String fieldName : this.fieldSortOrder) {
         Comparable value1 = (Comparable)fields1.get(fieldName);
         Comparable value2 = (Comparable)fields2.get(fieldName);
         chain = chain.compare(value1, value2, NULL_COMPARATOR);
      }

      return chain.result();
   }
}
