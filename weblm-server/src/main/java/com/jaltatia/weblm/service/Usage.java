package com.jaltatia.weblm.service;

public interface Usage {
	String getId();
	String getAllocation();
	void setAllocation(String allocation);
	/**
	 * setAlloc and commit are plain aliases of setAllocation and save.
	 */
	default void setAlloc(String allocation) { setAllocation(allocation); }
	String getValue();
	void setValue(String value);
	String getCapacity1();
	void setCapacity1(String capacity1);
	String getPeak1();
	void setPeak1(String peak1);
	String getCapacity2();
	void setCapacity2(String capacity2);
	String getPeak2();
	void setPeak2(String peak2);
	void save() throws ConfigException;
	default void commit() throws ConfigException { save(); }
	void remove();
}
