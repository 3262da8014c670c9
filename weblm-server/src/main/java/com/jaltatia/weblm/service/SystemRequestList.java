/*
 * Extends ScheduleRecord with a list of ConfigAccess items and with default methods that map
 * status-style names onto the record's own accessors.
 */
package com.jaltatia.weblm.service;

import java.util.Date;
import java.util.LinkedList;

public interface SystemRequestList extends ScheduleRecord {

    LinkedList getItems();
    
    void addItem(ConfigAccess entry);
        
    boolean isEmpty();

    /**
     * getMessage, getStatusDetail and getInformation all return getSchedule(), and
     * getLastRequestTime and getCompletionDate both return getStartDate().
     */
    default void addStatus(String status, String message, String date, String time) throws ConfigException { addEntry(status, message, date, time); }
    default String getMessage() { return getSchedule(); }
    default String getStatusDetail() { return getSchedule(); }
    default String getInformation() { return getSchedule(); }
    default Date getLastRequestTime() { return getStartDate(); }
    default Date getCompletionDate() { return getStartDate(); }
    default Date getLastSuccessTime() { return getEndDate(); }
}
