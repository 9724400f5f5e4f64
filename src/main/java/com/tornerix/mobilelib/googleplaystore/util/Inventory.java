/*
 * Collects the results of one IabHelper inventory query in two maps keyed by sku. Only the helper
 * fills them; callers read them through the getters.
 */
package com.tornerix.mobilelib.googleplaystore.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the owned purchases whose signature held, and the listings asked
 * for, each keyed by sku in the order the store gave them.
 */
public class Inventory
{
	/**
	 * Adding a sku again replaces its value but keeps its first position, as LinkedHashMap does.
	 */
	Map<String, SkuDetails> m_SkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> m_PurchaseMap = new LinkedHashMap<String, Purchase>();

	/** Null when the store gave no listing for the sku. */
	public SkuDetails getSkuDetails(String sku)
	{
		return m_SkuMap.get(sku);
	}

	/** Null when the sku is not owned. */
	public Purchase getPurchase(String sku)
	{
		return m_PurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus()
	{
		// Returns a copy, so a caller who changes the list leaves the map untouched.
		return new ArrayList<String>(m_PurchaseMap.keySet());
	}

	void addSkuDetails(SkuDetails d)
	{
		m_SkuMap.put(d.m_Sku, d);
	}

	void addPurchase(Purchase p)
	{
		m_PurchaseMap.put(p.getSku(), p);
	}
}
