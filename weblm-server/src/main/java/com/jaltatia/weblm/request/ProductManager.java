package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The licences acquired by one client of this WebLM, one entry per product.
 * The managers are kept in the ManagerRegistry.
 */
public class ProductManager
{
	private static final AppLogger log = AppLogger.getLogger("ProductManager");

	private final String managerName;

	/**
	 * The list is synchronized. Compound steps such as find-then-add and iteration lock on the
	 * list itself.
	 */
	private final List entries = Collections.synchronizedList(new LinkedList());

	public ProductManager(String managerName)
	{
		this.managerName = managerName;
		log.debug("ProductManager() - " + managerName);
	}

	public String getManagerName()
	{
		return managerName;
	}

	/**
	 * adds the acquired feature to the entry of its product.
	 */
	public void acquire(Product product, AcquiredFeature feature)
	{
		// The lookup and the add happen under one lock, so two threads cannot create two entries
		// for one product. The feature itself is added outside the lock.
		AcquiredProduct entry = null;

		synchronized (entries)
		{
			entry = findEntry(product.getName());
			if (entry == null)
			{
				entry = new AcquiredProduct(product);
				entries.add(entry);
			}
		}

		entry.addFeature(feature);
	}

	/**
	 * returns the feature the user acquired from the product, or null.
	 */
	public AcquiredFeature reserve(String user, Product product,
		LicenseFeature feature)
	{
		// Returns null when this manager holds no entry for the product.
		AcquiredProduct entry = findEntry(product.getName());

		if (entry == null)
		{
			return null;
		}

		return entry.findFeature(user, feature.getFeatureId());
	}

	public AcquiredProduct findEntry(String productName)
	{
		synchronized (entries)
		{
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				AcquiredProduct entry = (AcquiredProduct) i.next();
				// Product names are compared exactly and case-sensitively.
				if (entry.getProductName().equals(productName))
				{
					return entry;
				}
			}
		}

		return null;
	}

	/**
	 * drops the entry once it has no features.
	 */
	public void refreshLicenses(AcquiredProduct entry)
	{
		// An entry is dropped only when it has no features left.
		if (entry.getFeatureCount() == 0)
		{
			entries.remove(entry);
		}
	}

	/**
	 * counts the acquired licences again in the products of the list; drops
	 * the entries whose product is gone.
	 */
	public void refreshLicenses(ProductList productList)
	{
		// Entries are removed through the iterator while the lock is held. Calling entries.remove
		// inside this loop would throw ConcurrentModificationException.
		synchronized (entries)
		{
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				AcquiredProduct entry = (AcquiredProduct) i.next();
				Product product = productList.getProduct(entry.getProductName());
				if (product == null)
				{
					i.remove();
				}
				else
				{
					entry.syncAllocations(product);
				}
			}
		}
	}

	/**
	 * drops the features without licences, and the entries left empty.
	 */
	public void removeExpired()
	{
		synchronized (entries)
		{
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				AcquiredProduct entry = (AcquiredProduct) i.next();
				if (entry.purgeAndCheckEmpty())
				{
					i.remove();
				}
			}
		}
	}

	public int getSize()
	{
		return entries.size();
	}

	public Collection getEntries()
	{
		// A read-only view that still shows later changes to the list.
		return Collections.unmodifiableCollection(entries);
	}
}
