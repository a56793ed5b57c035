/*
 * Rule set for one host, parsed from XML: named extraction rules, URL patterns that map a URL to a
 * flow name, and flow definitions. getParseRule fetches the XML for a URL's host through
 * ReaderHelperClient and caches the parsed set. It is synchronized, so threads share one cache.
 * Callers resolve a link with getFlowName, then call getFlow to obtain a private clone to run.
 */
package com.solleto.parse;

import com.solleto.read.ReaderHelperClient;
import com.solleto.util.KXMLparser;
import com.solleto.util.XML;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class ParseRule implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Cache lifetime in milliseconds: 7200000 ms is two hours.
	 */
	private static final long TIMEOUT = 7200000;
	/**
	 * Parsed rule sets keyed by host name; parsersTime records when each one was loaded.
	 */
	private static final HashMap<String, ParseRule> parsers = new HashMap<String, ParseRule>();
	private static final HashMap<String, Long> parsersTime = new HashMap<String, Long>();
	private HashMap<String, ParseRuleNode> rules;
	private HashMap<String, Vector<String>> urlPatterns;
	private HashMap<String, ParseFlow> flows;

	public ParseRule()
	{
		this.rules = new HashMap<String, ParseRuleNode>();
		this.urlPatterns = new HashMap<String, Vector<String>>();
		this.flows = new HashMap<String, ParseFlow>();
	}

	/**
	 * Flows look up their rules while being built, so the Rules element must come before Flows in
	 * the XML or those flows receive null rules.
	 */
	public void loadXml(String xml)
	{
		XML parseRule = KXMLparser.parser(xml.getBytes());
		// A document the XML parser returns null for leaves this rule set empty.
		for (int i = 0; parseRule != null
				&& i < parseRule.getChildrenLength(); i++)
		{
			XML item = parseRule.getChild(i);
			if (item.getName().trim().equals("Rules"))
			{
				for (int k = 0; k < item.getChildrenLength(); k++)
				{
					XML node = item.getChild(k);
					if (node.getChildrenLength() != 0)
					{
						this.rules.put(node.getName().trim(),
								new ParseRuleNode(node.getChild(0)));
					}
				}
			}
			else if (item.getName().trim().equals("UrlPatterns"))
			{
				for (int k = 0; k < item.getChildrenLength(); k++)
				{
					XML node = item.getChild(k);
					if (node.getChildrenLength() != 0)
					{
						Vector<String> v = new Vector<String>();
						for (int j = 0; j < node.getChildrenLength(); j++)
						{
							v.add(node.getChild(j).getText().trim());
						}
						this.urlPatterns.put(node.getName().trim(), v);
					}
				}
			}
			else if (item.getName().trim().equals("Flows"))
			{
				for (int k = 0; k < item.getChildrenLength(); k++)
				{
					XML node = item.getChild(k);
					if (node.getChildrenLength() != 0)
					{
						// The first child's name, compared ignoring case, selects a plain or a
						// conditional flow; any other name is skipped.
						if (node.getChild(0).getName()
								.equalsIgnoreCase("flow"))
						{
							this.flows.put(node.getName().trim(),
									new ParseFlow(node.getChild(0), this));
						}
						else if (node.getChild(0).getName()
								.equalsIgnoreCase("conditionflow"))
						{
							this.flows.put(node.getName().trim(),
									new ConditionParseFlow(node.getChild(0),
											this));
						}
					}
				}
			}
		}
	}

	public ParseRuleNode getRule(String name)
	{
		return this.rules.get(name);
	}

	public ParseFlow getFlow(String name)
	{
		ParseFlow flow = this.flows.get(name);
		// A clone is returned each time, so each caller can set its own client without affecting
		// others.
		return flow == null ? null : flow.clone();
	}

	/**
	 * Returns the first name whose pattern matches the whole lower-cased URL, or "" if none does;
	 * because the URL is lowered and the match is case-sensitive, a pattern with upper-case
	 * literals never matches.
	 */
	public String getFlowName(String url)
	{
		for (Iterator<String> iterator = this.urlPatterns.keySet().iterator(); iterator
				.hasNext();)
		{
			String key = iterator.next();
			Vector<String> v = this.urlPatterns.get(key);

			for (Iterator<String> iterator1 = v.iterator(); iterator1
					.hasNext();)
			{
				String s = iterator1.next();
				if (Pattern.matches(s, url.toLowerCase()))
				{
					return key;
				}
			}
		}
		return "";
	}

	public static synchronized ParseRule getParseRule(String url)
	{
		ParseRule parseRule;
		String key;
		try
		{
			// The host alone is the cache key, so all URLs on one host share a rule set, whatever
			// their port or path.
			key = new URI(url).getHost();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			return null;
		}
		// A missing or expired entry, older than two hours, causes a fresh download.
		if (parsers.get(key) != null
				&& parsersTime.get(key) != null
				&& System.currentTimeMillis() - parsersTime.get(key) < TIMEOUT)
		{
			parseRule = parsers.get(key);
		}
		else
		{
			String rule = ReaderHelperClient.getParseRule(url);
			// An empty response means the host has no rule set; nothing is cached, so the next
			// call asks again.
			if (rule.length() == 0)
			{
				parseRule = null;
			}
			else
			{
				parseRule = new ParseRule();
				parseRule.loadXml(rule);
				parsers.put(key, parseRule);
				parsersTime.put(key, System.currentTimeMillis());
			}
		}
		return parseRule;
	}
}
