package com.jaltatia.weblm.service;

/**
 * Gives either a newly created delete request or the current one.
 */
public interface SessionRecords {
	DeleteRequest createDeleteRequest();
	DeleteRequest getDeleteRequest();
}
