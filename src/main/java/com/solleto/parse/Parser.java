/*
 * Fetches a page unless one is given, and evaluates named rules from the URL's host rule set on
 * it, returning each rule's raw matches keyed by name. Any failure is printed, and the map
 * gathered so far is returned, possibly empty.
 */
package com.solleto.parse;

import com.solleto.util.HttpUtil;

import java.util.HashMap;

public class Parser
{
	private String encode;

	public void setEncode(String encode)
	{
		this.encode = encode;
	}

	public HashMap<String, String[]> parse(String url, String page,
			String[] ruleNames,boolean iscache)
	{
		HashMap<String, String[]> rst = new HashMap<String, String[]>();
		try
		{
			String s = page.length() == 0 ? HttpUtil.getString(url,
					this.encode, "",iscache) : page;
			// Rules come from the rule set of this URL's host, so every name passed in must exist
			// there.
			ParseRule rule = ParseRule.getParseRule(url);
			com.solleto.util.Parser parser = new com.solleto.util.Parser(s);
			// released whatever happens, since the next Parser waits for it
			try
			{
			for (String name : ruleNames)
			{
				String[] ss = parser.eval(rule.getRule(name).getRule());
				String[] values = new String[ss.length];
				for (int i = 0; i < ss.length; i++)
				{
					values[i] = ss[i];
				}
				rst.put(name, values);
			}
			}
			finally
			{
				parser.dispose();
			}
			return rst;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rst;
	}
}
