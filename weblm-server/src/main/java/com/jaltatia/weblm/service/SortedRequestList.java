/*
 * Keeps NotificationSchedule entries ordered by day and then hour as they are inserted, so
 * iteration yields them in that order.
 */
package com.jaltatia.weblm.service;

import java.util.ArrayList;
import java.util.Iterator;

class SortedRequestList
{
  private ArrayList items = new ArrayList();
  SortedRequestList()
  {
  }
  void clear() {
    items.clear();
  }
  /**
   * Inserts before the first entry that sorts strictly later, so equal keys keep arrival order;
   * with days [1,3], day 2 goes at index 1.
   */
  void insert(NotificationSchedule request) {
    for (int i = 0; i < items.size(); i++)
    {
      NotificationSchedule r = (NotificationSchedule) items.get(i);
      if (compare(request, r) == -1)
      {
        items.add(i, request);
        return;
      }
    }
    items.add(request);
  }
  Iterator iterator() {
    return items.iterator();
  }
  /**
   * Compares only day and then hour, so two entries with the same day and hour return 0.
   */
  public int compare(NotificationSchedule obj1, NotificationSchedule obj2)
  {
    if (obj1.getDay() < obj2.getDay())
      return -1;
    else if (obj1.getDay() > obj2.getDay())
      return 1;
    //the day is same
    else if (obj1.getHour() < obj2.getHour())
    {
      return -1;
    }
    else if (obj1.getHour() > obj2.getHour())
    {
      return 1;
    }
    else{
      return 0;
    }
  }
}
