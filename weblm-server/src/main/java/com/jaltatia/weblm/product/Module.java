package com.jaltatia.weblm.product;

import com.jaltatia.weblm.service.LicenseServer;

import java.util.Calendar;
import java.util.Date;

public class Module 
{
  private String sid = null;        // System ID
  private String mid = null;        // Module ID
  private String name = null;
  private String description = null;
  private String type = null;
  private String displayName = null;
  private String version = null;
  private String alias = null;      // Full SID and MID
  private Date date = null;         // Registration date
  private String path = null;
  private String productId = null;
  private LicenseServer info = null;


/**
  * Return the sid (System ID)
  */
public String getSid()
{
  return this.sid;
}


/**
  * Return the mid (Module ID)
  */
public String getMid()
{
  return this.mid;
}


/**
  * Return the name associated with this Module ID
  */
public String getName()
{
  return this.name;
}


/**
  * Set the name for this module
  */
public void setName(String s)
{
  this.name = s;
}


/**
  * Return the description associated with this Module ID
  */
public String getDescription()
{
  return this.description;
}


/**
  * Set the description for this mid
  */
public void setDescription(String s)
{
  this.description = s;
}


/**
  * Return the type associated with this Module ID
  */
public String getType()
{
  return this.type;
}


/**
  * Set the type for this mid
  */
public void setType(String s)
{
  this.type = s;
}


/**
  * Return the display name associated with this Module ID
  */
public String getDisplayName()
{
  return this.displayName;
}


/**
  * Set the display name for this mid
  */
public void setDisplayName(String s)
{
  this.displayName = s;
}


/**
  * Return the install version associated with this Module ID
  */
public String getVersion()
{
  return this.version;
}


/**
  * Set the install version for this mid
  */
public void setVersion(String s)
{
  this.version = s;
}


/**
  * Return the qualified name (SID and MID) for this Module
  */
public String getAlias()
{
  return this.alias;
}


/**
  * Set the qualified name for this Module
  */
public void setAlias(String s)
{
  this.alias = s;
}


/**
  * Return the date which the module was registered
  */
public Date getDate()
{
  return this.date;
}


/**
  * Parse the date which the module was registered
  */
public void parseDate(String s)
{
  // Handle both yyyy/mm/dd and yyy\mm\dd
  String crossBar = null;
  if (s.indexOf("/") > 0)
    crossBar = "/";
  else
    crossBar = "\\";

  // Read the year...
  int pos = s.indexOf(crossBar);
  int year = Integer.parseInt(s.substring(0, pos));
  String temp = s.substring(pos+1);

  // Read the month...
  pos = temp.indexOf(crossBar);
  int month = Integer.parseInt(temp.substring(0, pos));
  temp = temp.substring(pos+1);

  // Read the day...
  int day = Integer.parseInt(temp);

  // Create a Date object
  Calendar cal = Calendar.getInstance();
  // Calendar months are zero-based. For example, "2004/3/15" sets year 2004, month index 2 and day
  // 15. The time of day stays at the current time, because only the date fields are set.
  cal.set(year, month - 1, day);
  this.date = cal.getTime();
} //parseDate()


/**
  * Get the path for this module
  */
public String getPath()
{
  return this.path;
}


/**
  * Set the path for this module
  */
public void setPath(String s)
{
  this.path = s;
}


/**
  * Return true if this object is equal to the object passed in
  */
public boolean equals(Object o)
{
  // Two modules are equal only when both sid and mid match. The argument must be a Module, and
  // this module's sid and mid must not be null.
  Module m = (Module)o;
  if (this.sid.equals(m.getSid()))
  {
    if (this.mid.equals(m.getMid()))
      return true;
  }
  return false;
} //equals()


/**
  * Constructor
  */
public Module(String sid, String mid)
{
  this.sid = sid;
  this.mid = mid;
} //constructor()


/**
  * Return true if this is the primary Module in the Web License Manager system
  */
public boolean isPrimary()
{
  // Only a mid of "1" marks the primary module.
  if (this.mid.equalsIgnoreCase("1"))
    return true;
  return false;
} //isPrimary()


/**
  * Set the productId (key) for the product
  */
public void setProductId(String s)
{
  this.productId = s;
} //setProductId()


/**
  * Set the LicenseServer object for this module
  */
public void setInfo(LicenseServer i)
{
  this.info = i;
}


/**
  * Return the LicenseServer object for this module
  */
public LicenseServer getInfo()
{
  return this.info;
}


} //Module
