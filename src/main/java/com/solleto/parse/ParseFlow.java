/*
 * Runs one extraction flow over a page: it rewrites the URL, fetches and parses the page with the
 * named rules, cleans each value, reports the values to the client, then follows links found in
 * them. Only root flows bracket a run with onFlowStart and onFlowEnd; onFlowPageEnd fires for each
 * page whose values were extracted. After a page, the flow may walk a chain of next pages via
 * recursionRule. It may also hand links named by redirectRules to the flow of whichever host's
 * rule set matches, and run nested child flows on links stored under their keys. The client must
 * be set with setParseFlowClient before work is called.
 */
package com.solleto.parse;

import com.solleto.util.XML;

import java.net.URL;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class ParseFlow
{
	protected ParseFlowClient client;
	/**
	 * Regex-to-replacement pairs applied case-insensitively to the incoming URL before fetching.
	 */
	protected HashMap<String, String> Replaces;
	/**
	 * Rules evaluated on each page, keyed by name; an entry is null when the name is missing from
	 * the ParseRule used at construction.
	 */
	protected HashMap<String, ParseRuleNode> rules;
	/**
	 * Rule names evaluated on the follow-up pages while recursing.
	 */
	protected Vector<String> recursionRules;
	/**
	 * Names of result values holding links to be handed to the flow of another host's rule set.
	 */
	protected Vector<String> redirectRules;
	/**
	 * Nested flows keyed by the result name whose value gives the link each one runs on.
	 */
	protected HashMap<String, ParseFlow> children;
	/**
	 * Nested children are built with this set to false, so only the outer flow fires the start and
	 * end callbacks.
	 */
	protected boolean isRoot;
	/**
	 * Selects RemoteParser instead of the local Parser.
	 */
	protected boolean isRemote;
	/**
	 * Name of the result value holding the link to the next page in a chain.
	 */
	protected String recursionRule;
	protected String encode;

	public ParseFlow()
	{

	}

	/**
	 * Any child element with an unrecognised name is read as a container of nested flows: each
	 * grandchild's name becomes the result key, and its first child is the nested flow's
	 * definition.
	 */
	public ParseFlow(XML node, ParseRule rule)
	{
		this.Replaces = new HashMap<String, String>();
		this.rules = new HashMap<String, ParseRuleNode>();
		this.recursionRules = new Vector<String>();
		this.redirectRules = new Vector<String>();
		this.children = new HashMap<String, ParseFlow>();
		this.isRoot = true;
		this.isRemote = false;
		for (int i = 0; i < node.getChildrenLength(); i++)
		{
			XML item = node.getChild(i);
			if (item.getName().trim().equals("Rules"))
			{
				// Names are split on commas without trimming, so "a, b" stores " b", which will
				// not match a rule named "b".
				String[] ss = item.getText().trim().split(",");
				for (String s : ss)
				{
					this.rules.put(s, rule.getRule(s));
				}
			}
			else if (item.getName().trim().equals("RecursionRules"))
			{
				String[] ss = item.getText().trim().split(",");
				for (String s : ss)
				{
					this.recursionRules.add(s);
				}
			}
			else if (item.getName().trim().equals("RecursionRule"))
			{
				this.recursionRule = item.getText().trim();
			}
			else if (item.getName().trim().equals("RedirectRules"))
			{
				String[] ss = item.getText().trim().split(",");
				for (String s : ss)
				{
					this.redirectRules.add(s);
				}
			}
			else if (item.getName().trim().equals("Replaces"))
			{
				for (int j = 0; j < item.getChildrenLength(); j++)
				{
					XML n = item.getChild(j);
					// Entries are "pattern|||replacement" and need exactly two parts; "a|||"
					// splits into one part and is dropped, so an empty replacement cannot be
					// written.
					String[] ss = n.getText().trim().split("\\|\\|\\|");
					if (ss.length == 2)
					{
						this.Replaces.put(ss[0], ss[1]);
					}
				}
			}
			else if (item.getName().trim().equals("IsRemote"))
			{
				this.isRemote = Boolean.parseBoolean(item.getText().trim());
			}
			else if (item.getName().trim().equals("Encode"))
			{
				this.encode = item.getText().trim();
			}
			else
			{
				for (int k = 0; k < item.getChildrenLength(); k++)
				{
					XML x = item.getChild(k);
					if(x.getChildrenLength()!=0)
					{
						ParseFlow child = new ParseFlow(x.getChild(0), rule);
						child.isRoot = false;
						this.children.put(x.getName().trim(), child);
					}
				}
			}
		}
	}

	public void setParseFlowClient(ParseFlowClient client)
	{
		this.client = client;
	}

	/**
	 * Convenience overloads; an empty page makes work fetch the URL itself, and recursion and
	 * caching default to off.
	 */
	public void work(String url, String flowName)
	{
		this.work(url, flowName, "", false,false);
	}
	
	public void work(String url, String flowName, String page)
	{
		this.work(url, flowName, page, false,false);
	}

	public void work(String url, String flowName, boolean isRecurse)
	{
		this.work(url, flowName, "", isRecurse,false);
	}

	public void work(String url, String flowName, String page,
			boolean isRecurse,boolean iscache)
	{
		String surl;
		Pattern pa;
		Matcher m;
		// Each rewrite applies to the previous one's output in HashMap order, and any change
		// discards the given page so the new URL is fetched.
		for (String key : this.Replaces.keySet())
		{
			pa = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
			m = pa.matcher(url);
			surl = url;
			url = m.replaceAll(this.Replaces.get(key));
			if (!surl.equals(url))
			{
				page = "";
			}
		}
		if (this.isRoot)
		{
			this.client.onFlowStart(url, flowName);
		}
		// result collects first matches from type-0 rules, and arrResult collects full match lists
		// from rules of any other type.
		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String[]> arrResult = new HashMap<String, String[]>();
		try
		{
			Parser parser;
			if (this.isRemote)
			{
				parser = new RemoteParser();
			}
			else
			{
				parser = new Parser();
			}
			parser.setEncode(this.encode);
			HashMap<String, String[]> resultMap = parser.parse(url, page,
					this.rules.keySet().toArray(new String[0]),iscache);
			for (String key : this.rules.keySet())
			{
				String[] ss = resultMap.get(key);
				if (ss.length > 0)
				{
					// Values are HTML-unescaped, rewritten by the rule's patterns, then unescaped
					// again, so "&amp;lt;" with no replacements ends up as "<".
					if (this.rules.get(key).getType() == 0)
					{
						String srst = StringEscapeUtils.unescapeHtml(ss[0]);
						Pattern p;
						for (String skey : this.rules.get(key).getReplaces()
								.keySet())
						{
							p = Pattern.compile(skey, Pattern.CASE_INSENSITIVE);
							m = p.matcher(srst);
							srst = m.replaceAll(this.rules.get(key)
									.getReplaces().get(skey));
						}
						result.put(key, StringEscapeUtils.unescapeHtml(srst));
					}
					else
					{
						String[] arr = new String[ss.length];
						for (int i = 0; i < ss.length; i++)
						{
							String srst = StringEscapeUtils.unescapeHtml(ss[i]);
							Pattern p;
							for (String skey : this.rules.get(key)
									.getReplaces().keySet())
							{
								p = Pattern.compile(skey,
										Pattern.CASE_INSENSITIVE);
								m = p.matcher(srst);
								srst = m.replaceAll(this.rules.get(key)
										.getReplaces().get(skey));
							}
							arr[i] = StringEscapeUtils.unescapeHtml(srst);
						}
						arrResult.put(key, arr);
					}
				}
			}
			// The client receives this page's values before any linked page is processed, so
			// callbacks arrive parent first.
			client.onFlowPageEnd(url, flowName, result, arrResult);
			// Only a single-valued result can name the next page, since list-typed rules never
			// write into result.
			String rurl = result.get(this.recursionRule);
			if (rurl != null)
			{
				if (!rurl.startsWith("http://"))
				{
					rurl = new URL(new URL(url), rurl).toString();
				}
				// The chain of next pages is followed only when the caller asked for recursion.
				if (isRecurse)
				{
					this.recurse(rurl, flowName,iscache);
				}
			}
			for (String key : this.redirectRules)
			{
				String curl = result.get(key);
				// A rule that found nothing, or keeps a list, gives no single link to follow.
				if (curl == null)
				{
					continue;
				}
				if (!curl.startsWith("http://"))
				{
					curl = new URL(new URL(url), curl).toString();
				}
				// The link chooses its rule set by host and then its flow by URL pattern; getFlow
				// returns a fresh clone, so setting the client here leaves the cached rule set
				// untouched.
				ParseRule redirectRule = ParseRule.getParseRule(curl);
				// A host with no rule set has no flow to follow.
				if (redirectRule == null)
				{
					continue;
				}
				String reFlowName = redirectRule.getFlowName(curl);
				ParseFlow flow = redirectRule.getFlow(reFlowName);
				if (flow != null)
				{
					flow.setParseFlowClient(this.client);
					flow.work(curl, reFlowName, "", isRecurse,iscache);
				}
			}
			for (String key : this.children.keySet())
			{
				String curl = result.get(key);
				if (curl != null)
				{
					if (!curl.startsWith("http://"))
					{
						curl = new URL(new URL(url), curl).toString();
					}
					this.children.get(key).setParseFlowClient(this.client);
					// Children go through the two-argument overload, so each fetches its own page
					// without recursion or caching, and as non-root flows they fire no start or
					// end callbacks.
					this.children.get(key).work(curl, flowName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs even after an exception above, so a root flow's start callback is always matched by
		// an end callback.
		if (this.isRoot)
		{
			this.client.onFlowEnd(url, flowName);
		}
	}

	/**
	 * Follows next-page links until a page yields none. Each page is parsed with recursionRules
	 * only, and its values are reported through onFlowPageEnd. Type and replacement settings are
	 * read from this.rules, so each recursion rule name also needs an entry there.
	 */
	private void recurse(String url, String flowName,boolean iscache)
	{
		while (url.length() > 0)
		{
			try
			{
				Parser parser;
				if (this.isRemote)
				{
					parser = new RemoteParser();
				}
				else
				{
					parser = new Parser();
				}
				parser.setEncode(this.encode);
				HashMap<String, String[]> resultMap = parser.parse(url, "",
						this.recursionRules.toArray(new String[0]),iscache);
				HashMap<String, String> result = new HashMap<String, String>();
				HashMap<String, String[]> arrResult = new HashMap<String, String[]>();
				for (String key : this.recursionRules)
				{
					String[] ss = resultMap.get(key);
					if (ss.length > 0)
					{
						if (this.rules.get(key).getType() == 0)
						{
							String srst = StringEscapeUtils.unescapeHtml(ss[0]);
							Pattern p;
							Matcher m;
							for (String skey : this.rules.get(key)
									.getReplaces().keySet())
							{
								p = Pattern.compile(skey,
										Pattern.CASE_INSENSITIVE);
								m = p.matcher(srst);
								srst = m.replaceAll(this.rules.get(key)
										.getReplaces().get(skey));
							}
							result.put(key, StringEscapeUtils.unescapeHtml(srst));
						}
						else
						{
							String[] arr = new String[ss.length];
							for (int i = 0; i < ss.length; i++)
							{
								String srst = StringEscapeUtils
										.unescapeHtml(ss[i]);
								Pattern p;
								Matcher m;
								for (String skey : this.rules.get(key)
										.getReplaces().keySet())
								{
									p = Pattern.compile(skey,
											Pattern.CASE_INSENSITIVE);
									m = p.matcher(srst);
									srst = m.replaceAll(this.rules.get(key)
											.getReplaces().get(skey));
								}
								arr[i] = StringEscapeUtils.unescapeHtml(srst);
							}
							arrResult.put(key, arr);
						}
					}
				}
				client.onFlowPageEnd(url, flowName, result, arrResult);
				String rurl = result.get(this.recursionRule);
				if (rurl != null && rurl.length() > 0)
				{
					if (!rurl.startsWith("http://"))
					{
						rurl = new URL(new URL(url), rurl).toString();
					}
					url = rurl;
				}
				else
				{
					// An empty URL ends the while loop.
					url = "";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// stop instead of retrying the same page forever
				url = "";
			}
		}
	}

	@Override
	public ParseFlow clone()
	{
		// Configuration maps and vectors are shared with the original, but children are
		// deep-copied because running a child writes the client into it; the copy starts with no
		// client, so the caller must set one.
		ParseFlow flow = new ParseFlow();
		flow.Replaces = this.Replaces;
		flow.isRemote = this.isRemote;
		flow.encode = this.encode;
		flow.rules = this.rules;
		flow.recursionRules = this.recursionRules;
		flow.redirectRules = this.redirectRules;
		flow.recursionRule = this.recursionRule;
		flow.children = new HashMap<String, ParseFlow>();
		for (String key : this.children.keySet())
		{
			flow.children.put(key, this.children.get(key).clone());
		}
		flow.isRoot = this.isRoot;
		return flow;
	}
}
