package com.jaltatia.weblm.service;

import java.util.LinkedList;

public interface SystemRequestList extends ScheduleRecord {

    LinkedList getItems();
    
    void addItem(SessionEntry entry);
        
    boolean isEmpty();
}
