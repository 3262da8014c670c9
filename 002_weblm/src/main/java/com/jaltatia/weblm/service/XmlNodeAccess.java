package com.jaltatia.weblm.service;

import java.util.LinkedList;

import org.w3c.dom.Element;

public interface XmlNodeAccess
{
	Element getElement();

	Usage getUsage();

	Usage getUsage(String date);

	LinkedList getChildren();

	int getLength();

	int getIndex();

	int getMaxValue();

	int getMinValue();

	int getStart();

	int getEnd();
}
