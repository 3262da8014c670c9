package com.jaltatia.weblm.product;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.logging.ServerLogger;

import java.util.ArrayList;

/**
 * Holds the modules of one system, identified by its SID. The list keeps insertion order with no
 * duplicates, and the primary module is the last primary module accepted by addModule.
 */
public class WebLMSystem 
{
  private static AppLogger log = AppLogger.getLogger("WebLMSystem");
  private String sid = null;
  private ArrayList modules = null;
  private Module primaryModule = null;
  private ServerLogger logger = null;


/**
  * Return the SID (System ID)
  */
public String getSid()
{
  return sid;
}


/**
  * Return a list of Module entries in this Web License Manager System
  */
public ArrayList getModules()
{
  return modules;
}


/**
  * Return the Module from this Web License Manager System with the specified MID
  * null is returned if such a Module does not exist
  */
public Module getModule(String mid)
{
  if (mid == null)
    throw new IllegalArgumentException("Null mid passed to getModule()");

  Module m = null;
  // The lookup finds a module only through Module.equals matching a probe built from this SID and
  // the given MID, so that equality decides what counts as the same module.
  Module temp = new Module(this.sid, mid);
  int n = this.modules.indexOf(temp);
  if (n != -1)
    m = (Module)this.modules.get(n);
  return m;
}


/**
  * Get the Primary Module in this Web License Manager System
  */
public Module getPrimaryModule()
{
  return this.primaryModule;
}


/**
  * Return true if this object is equal to the object passed in
  */
public boolean equals(Object o)
{
  // Two systems are equal when their SIDs match, whatever their modules.
  WebLMSystem ws = (WebLMSystem)o;
  if (this.sid.equals(ws.getSid()))
    return true;
  return false;
} //equals()


/**
  * Constructor
  */
public WebLMSystem(String sid)
{
  this.sid = sid;
  this.modules = new ArrayList();
  this.logger = ServerLogger.getInstance();
  this.logger.setPrefix("SID " + this.sid);

} //constructor()


/**
  * Add a Module to this Web License Manager System
  */
public void addModule(Module m)
{
  if (m == null)
    throw new IllegalArgumentException("Null module passed to addModule()");
  // A duplicate, as judged by Module.equals, is logged and dropped. The module already stored
  // stays, and the primary module does not change.
  if (this.modules.contains(m))
  {
    this.logger.log("Duplicate module added: " + m.getMid());
    return;
  }

  // If the new module is primary, it replaces any earlier primary module.
  this.modules.add(m);

  // Is this the Primary Module?
  if (m.isPrimary())
    this.primaryModule = m;
} //addModule()


} //WebLMSystem
