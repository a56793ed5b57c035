/*
 * Receives flow lifecycle events and each page's extracted values: single values in result, lists
 * in arrResult.
 */
package com.solleto.parse;

import java.util.HashMap;

public abstract class ParseFlowClient
{
	public abstract void onFlowStart(String url, String flowName);

	public abstract void onFlowEnd(String url, String flowName);

	public abstract void onFlowPageEnd(String url, String flowName,
			HashMap<String, String> result, HashMap<String, String[]> arrResult);
}
