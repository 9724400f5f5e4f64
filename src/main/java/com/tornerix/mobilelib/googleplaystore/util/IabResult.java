/*
 * Pairs a response code with a readable message. isSuccess holds only for code 0, so every
 * negative helper code counts as a failure.
 */
package com.tornerix.mobilelib.googleplaystore.util;

/**
 * The outcome of a billing operation: the store's response code (0 ok, 1 user cancelled, 3 billing
 * unavailable, 4 item unavailable, 5 developer error, 6 error, 7 already owned, 8 not owned) or one
 * of IabHelper's own negative codes, with a message.
 */
public class IabResult
{
	int m_Response;
	String m_Message;

	public IabResult(int response, String message)
	{
		m_Response = response;
		// Example: IabResult(3, "Subscriptions are not available") prints as IabResult:
		// Subscriptions are not available (response: 3).
		m_Message = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return m_Response;
	}

	public boolean isSuccess()
	{
		return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_Message;
	}
}
