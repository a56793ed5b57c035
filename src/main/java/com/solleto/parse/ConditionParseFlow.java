/*
 * Picks one of several sub-flows for a page by testing condition expressions against the page
 * content, then hands the page to that sub-flow. The constructor reads the Condition text and Flow
 * definition from each named child element, keyed by that child's name. work rewrites the URL with
 * the Replaces patterns and fetches the page if none was passed. It then evaluates every condition
 * and delegates to the flow stored under the matching name, falling back to the one named
 * "Default".
 */
package com.solleto.parse;

import com.solleto.util.HttpUtil;
import com.solleto.util.XML;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConditionParseFlow extends ParseFlow
{
	/**
	 * Condition expression for each branch name; a branch is chosen when its expression yields at
	 * least one match on the page.
	 */
	private HashMap<String, String> conditionSet;
	/**
	 * Sub-flow for each branch name, looked up in work with the chosen name; a "Default" entry is
	 * what runs when no condition matches.
	 */
	private HashMap<String, ParseFlow> flowSet;

	public ConditionParseFlow()
	{

	}

	public ConditionParseFlow(XML node, ParseRule rule)
	{
		this.conditionSet = new HashMap<String, String>();
		this.flowSet = new HashMap<String, ParseFlow>();
		this.Replaces = new HashMap<String, String>();
		for (int i = 0; i < node.getChildrenLength(); i++)
		{
			XML item = node.getChild(i);
			String key = item.getName().trim();
			for (int j = 0; j < item.getChildrenLength(); j++)
			{
				XML sub = item.getChild(j);
				if (sub.getName().equals("Condition"))
				{
					conditionSet.put(key, sub.getText().trim());
				}
				else if (sub.getName().equals("Flow"))
				{
					ParseFlow flow = new ParseFlow(sub, rule);
					flowSet.put(key, flow);
				}
				else if (item.getName().trim().equals("Replaces"))
				{
					for (int k = 0; k < item.getChildrenLength(); k++)
					{
						XML n = item.getChild(k);
						String[] ss = n.getText().trim().split("\\|\\|\\|");
						if (ss.length == 2)
						{
							this.Replaces.put(ss[0], ss[1]);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void work(String url, String flowName, String page,
			boolean isRecurse,boolean iscache)
	{
		String skey, surl;
		Pattern pa;
		Matcher m;
		// A rewrite that changes the URL clears the supplied page, so the rewritten address is
		// fetched instead of reusing stale content.
		for (String key : this.Replaces.keySet())
		{
			skey = key;
			pa = Pattern.compile(skey, Pattern.CASE_INSENSITIVE);
			m = pa.matcher(url);
			surl = url;
			url = m.replaceAll(this.Replaces.get(skey));
			if (!surl.equals(url))
			{
				page = "";
			}
		}
		if (this.isRoot)
		{
			this.client.onFlowStart(url, flowName);
		}
		try
		{
			if (page.length() == 0)
			{
				page = HttpUtil.getString(url,iscache);
			}
			com.solleto.util.Parser parser = new com.solleto.util.Parser(page);
			String conditionName = "";
			// HashMap order is unspecified, so when several conditions match, whichever matching
			// key is visited last is the one used.
			for (String key : conditionSet.keySet())
			{
				String[] ss = parser.eval(conditionSet.get(key));
				if (ss.length > 0)
				{
					conditionName = key;
				}
			}
			if (conditionName.length() <= 0)
			{
				conditionName = "Default";
			}
			// With no flow under the chosen name this is null, and the call below throws into the
			// catch, so no sub-flow runs.
			ParseFlow flow = flowSet.get(conditionName);
			parser.dispose();
			flow.setParseFlowClient(this.client);
			flow.work(url, flowName, page, isRecurse,iscache);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Fires even after an exception above, as ParseFlow's does.
		if (this.isRoot)
		{
			this.client.onFlowEnd(url, flowName);
		}
	}

	@Override
	public ParseFlow clone()
	{
		// Condition and replacement maps are shared with the copy, but each sub-flow is cloned,
		// because work writes the client into the sub-flow before running it.
		ConditionParseFlow flow = new ConditionParseFlow();
		flow.Replaces = this.Replaces;
		flow.conditionSet = this.conditionSet;
		flow.flowSet = new HashMap<String, ParseFlow>();
		for (String key : flowSet.keySet())
		{
			flow.flowSet.put(key, flowSet.get(key).clone());
		}
		return flow;
	}
}
