/*
 * Tests a string against one case-insensitive whole-string pattern and, on a match, rewrites it
 * with each Replaces pair in turn. Child elements Pattern and Replaces configure it, with entries
 * written as "pattern|||replacement".
 */
package com.solleto.parse;

import com.solleto.util.XML;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPattern
{
	private HashMap<String, String> Replaces;
	private String pattern;

	public UrlPattern(XML node)
	{
		this.Replaces = new HashMap<String, String>();
		for (int i = 0; i < node.getChildrenLength(); i++)
		{
			XML item = node.getChild(i);
			if (item.getName().trim().equals("Pattern"))
			{
				this.pattern = item.getText().trim();
			}
			else if (item.getName().trim().equals("Replaces"))
			{
				for (int j = 0; j < item.getChildrenLength(); j++)
				{
					XML n = item.getChild(j);
					String[] ss = n.getText().trim().split("\\|\\|\\|");
					if (ss.length == 2)
					{
						this.Replaces.put(ss[0], ss[1]);
					}
				}
			}
		}
	}

	public String matches(String s)
	{
		Pattern p = Pattern.compile(this.pattern, Pattern.CASE_INSENSITIVE);
		if (p.matcher(s).matches())
		{
			for (String key : this.Replaces.keySet())
			{
				Pattern pa = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
				Matcher m = pa.matcher(s);
				s = m.replaceAll(this.Replaces.get(key));
			}
			return s;
		}
		else
		{
			return "";
		}
	}
}
