package com.jaltatia.weblm.service;

public interface ResponseWriter
{
	String getStatus();

	String getMessage();

	String getCode();

	void setResult(String status, String code, String message)
		throws ConfigException;
}
