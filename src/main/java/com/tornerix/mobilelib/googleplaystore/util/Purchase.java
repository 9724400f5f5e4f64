/*
 * Parses one purchase's JSON into sku, payload and token, and keeps the exact text and signature,
 * which signature checks need unchanged.
 */
package com.tornerix.mobilelib.googleplaystore.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: the original JSON, its signature and the fields read from
 * it.
 */
public class Purchase
{
	String m_Sku;
	String m_DeveloperPayload;
	String m_Token;
	String m_OriginalJson;
	String m_Signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		m_OriginalJson = jsonPurchaseInfo;
		m_Signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Missing fields read as the empty string; malformed JSON throws JSONException from the
		// constructor.
		m_Sku = o.optString("productId");
		m_DeveloperPayload = o.optString("developerPayload");
		// The token is read from token, else from purchaseToken, else left empty.
		m_Token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku()
	{
		return m_Sku;
	}

	public String getDeveloperPayload()
	{
		return m_DeveloperPayload;
	}

	public String getOriginalJson()
	{
		return m_OriginalJson;
	}

	public String getSignature()
	{
		return m_Signature;
	}
}
