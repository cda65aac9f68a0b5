package com.renlavex.sapioutils.shared.managers;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.singleton.IgnoreAccessRestriction;
import com.renlavex.sapio.commons.exemplar.context.wrappable.AbstractExemplarContextWrapper;
import com.renlavex.sapioutils.server.ServerManagerContext;

/**
 * Holds the server manager context inside the ExemplarContext.
 * 
 * The constructor is marked "@IgnoreAccessRestriction" so the ExemplarContext allows creating
 * this wrapper. The manager context is not passed in at creation time but set afterwards through
 * the setter, so this container can only be used once that setter has been called.
 */
public class ServerManagerContextContainer extends AbstractExemplarContextWrapper {
  
  /**
   * Null until setServerManagerContext is called.
   */
  private ServerManagerContext managerContext;
  
  @IgnoreAccessRestriction 
  private ServerManagerContextContainer(ExemplarContext rootContext)
  {
    super(rootContext);
  }
  
  /** 
   * Must be called before "getManagerContext()" is used.
   */
  public void setServerManagerContext(ServerManagerContext managerContext)
  {
    // Replaces any context set earlier for every holder of this container.
    this.managerContext = managerContext;
  }
   
  /**
   * Returns the manager context set through setServerManagerContext, or null if it was not set.
   */
  public ManagerContext getManagerContext()
  {
    return managerContext;
  }

}
