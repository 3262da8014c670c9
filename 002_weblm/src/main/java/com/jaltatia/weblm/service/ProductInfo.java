package com.jaltatia.weblm.service;

public interface ProductInfo {
	String getFeatureName();
	String getValue1();
	String getValue2();
	String getApplication();
	String getAllocation();
	String getDisplayName();
	String getProduct();
}
