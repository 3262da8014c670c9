/*
 * Exposes usage values and the usage XML element; getUsage delegates to recordUsage.
 */
package com.jaltatia.weblm.service;

import org.w3c.dom.Element;

public interface XmlNodeAccess
{
	Usage recordUsage();

	default Usage getUsage() { return recordUsage(); }

	int getAllocation();

	int getValue();

	int getCapacity1();

	int getPeak1();

	int getCapacity2();

	int getPeak2();

	Element getUsageElement();
}
