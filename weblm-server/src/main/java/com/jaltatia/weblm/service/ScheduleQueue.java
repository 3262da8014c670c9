package com.jaltatia.weblm.service;

import java.util.LinkedList;

/*
 * A schedule record that keeps queued and pending records.
 */
public interface ScheduleQueue extends ScheduleRecord {
	/** return a collection of queued records
	 */
	public LinkedList getQueuedRecords();
	/**
	 * Adds a usage entry to the queue.
	 */
	public void addSchedule(UsageManager.SystemUsage usage);
	/**
	 * Pending records, kept apart from queued ones; the raw LinkedList leaves element types
	 * unchecked.
	 */
	public LinkedList getPendingRecords();

	
	
}
