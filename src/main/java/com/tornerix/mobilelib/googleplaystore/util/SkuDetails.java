/*
 * Reads productId, title, description and price from one listing's JSON; Inventory keys each
 * listing by its sku.
 */
package com.tornerix.mobilelib.googleplaystore.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing in the store, read from the JSON the store gives.
 */
public class SkuDetails
{
	String m_Sku;
	String m_Title;
	String m_Description;
	String m_Price;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		m_Sku = o.optString("productId");
		m_Title = o.optString("title");
		m_Description = o.optString("description");
		// The price stays the store's formatted text, and any missing field becomes the empty
		// string.
		m_Price = o.optString("price");
	}

	public String getTitle()
	{
		return m_Title;
	}

	public String getDescription()
	{
		return m_Description;
	}

	public String getPrice()
	{
		return m_Price;
	}
}
