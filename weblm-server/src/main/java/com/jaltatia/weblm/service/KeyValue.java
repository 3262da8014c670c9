/*
 * Holds a string key and value, fixed after construction; neither is checked for null.
 */
package com.jaltatia.weblm.service;

public class KeyValue
{
  private String key = null;
  private String value = null;
  public KeyValue (String key, String value)
  {
    this.key = key;
    this.value = value;
  }
  public String getKey()
  {
    return key;
  }
  public String getValue()
  {
    return value;
  }
}
