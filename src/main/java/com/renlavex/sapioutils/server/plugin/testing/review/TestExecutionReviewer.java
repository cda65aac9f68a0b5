package com.renlavex.sapioutils.server.plugin.testing.review;

import com.renlavex.sapioutils.server.plugin.testing.TestExecution;

import java.util.List;

/**
 * Every method declares Throwable, so callers must catch or propagate Errors as well as checked
 * exceptions.
 */
public interface TestExecutionReviewer {
   /**
    * Counterpart of closeTestConn, declared just below.
    */
   public void openTestConn() throws Throwable;
   public void closeTestConn() throws Throwable;
   
   /**
    * Reviews the list of test executions. The return list will contain the
    * updated values after review is complete.
    * 
    * @throws Throwable
    */
   public <T extends TestExecution> List<T> showFormForEach(List<T> executions, boolean generateObservers) throws Throwable;
   
   /**
    * Stores the execution records.
    * 
    * @throws Throwable
    */
   public void storeExecutions(List<? extends TestExecution> executions) throws Throwable;
}
