/*
 * Orders workflow maps by their ProcessStepNumber value, ascending, with maps lacking a step
 * number sorted first.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import java.util.Comparator;
import java.util.Map;

public class ProcessWorkflowMapComparator implements Comparator<Map<String, Object>> {

   @Override
   public int compare(Map<String, Object> workflowMap1, Map<String, Object> workflowMap2) {
      String processStep = "ProcessStepNumber";
      // A value that is not a Long under the key throws ClassCastException.
      Long step1 = (Long) workflowMap1.get(processStep);
      Long step2 = (Long) workflowMap2.get(processStep);
      
      // A missing step sorts before any numbered step, and two missing steps are equal; for
      // example, null against 3 gives -1.
      if (step1 == null && step2 != null) {
         return -1;
      }
      
      if (step1 == null && step2 == null) {
         return 0;
      }
      
      if (step1 != null && step2 == null) {
         return 1;
      }
      
      return step1.compareTo(step2);
   }

}
