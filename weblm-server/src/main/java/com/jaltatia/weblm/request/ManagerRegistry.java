/*
 * Registry for the whole process, holding ProductManager objects keyed by each manager's name.
 * getInstance creates the single instance on first use. Managers are added and removed by name;
 * pruneManagers drops those left empty after removing their expired entries, and updateManagers
 * passes a new ProductList to each one. The map is a synchronized map, and both bulk methods hold
 * its lock while iterating its values view, as the synchronized-map contract requires.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.ProductList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ManagerRegistry 
{
    private static ManagerRegistry instance = null;
    
    /**
     * Keyed by getManagerName(), so adding a second manager with the same name replaces the first.
     */
    private Map managers = Collections.synchronizedMap(new HashMap());
    
    private static final AppLogger log = AppLogger.getLogger("ManagerList");
    
    public static ManagerRegistry getInstance()
    {
        // Created on the first call; each later call returns the same object.
        if(instance == null) 
        {
            instance = new ManagerRegistry();
        }
        log.debug("ManagerList()");
        return instance;
    }
    
    public void addManager(ProductManager manager)
    {
        log.debug("addManager - " + manager.getManagerName());
        managers.put(manager.getManagerName(), manager);
    }

    public void removeManager(ProductManager manager) 
    {
        log.debug("removeManager - " + manager.getManagerName());
        managers.remove(manager.getManagerName());
    }
    
    public ProductManager getManager(String name) 
    {
        return (ProductManager)managers.get(name);
    }
    
    public void pruneManagers()
    {
        Iterator i = null;
        ProductManager manager = null;
        
        synchronized (managers)
        {
            i = managers.values().iterator();
            while(i.hasNext()) 
            {
                manager = (ProductManager)i.next();
                // removeExpired runs before the size check, so a manager whose entries have all
                // just expired is removed in the same pass.
                manager.removeExpired();
                if(manager.getSize() == 0)
                {
                    // Removing through the values iterator removes the whole entry from the map.
                    i.remove();
                }
            }
        }
    }
    
    public void updateManagers(ProductList productList)
    {
        ProductManager manager = null;
        synchronized (managers)
        {
            for(Iterator i = managers.values().iterator(); i.hasNext();) 
            {
                manager = (ProductManager)i.next();
                manager.refreshLicenses(productList);
            }
        }
    }
 
    private ManagerRegistry() 
    {
    }
    
    /**
     * A read-only view of the live values, so it reflects later additions and removals.
     */
    public Collection getManagers() 
    {
        return Collections.unmodifiableCollection(managers.values());
    }
}
