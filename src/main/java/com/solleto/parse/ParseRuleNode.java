/*
 * One extraction rule, possibly chained. It evaluates an expression on text and cleans the
 * matches; when a nested rule exists, it instead fetches each match as a URL and applies the
 * nested rule to that page. Child elements Rule, Type, Encoding and Replaces configure it, and any
 * other child becomes the nested rule, with the last such child kept.
 */
package com.solleto.parse;

import com.solleto.util.HttpUtil;
import com.solleto.util.XML;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class ParseRuleNode implements Serializable
{
	private static final long serialVersionUID = 1L;
	private HashMap<String, String> Replaces;
	private String Rule;
	/**
	 * 0 keeps only the first match; any other value keeps every match.
	 */
	private int ParseType;
	private String encoding;
	private ParseRuleNode Child;

	public ParseRuleNode(XML node)
	{
		this.Replaces = new HashMap<String, String>();
		for (int i = 0; i < node.getChildrenLength(); i++)
		{
			XML item = node.getChild(i);
			if (item.getName().trim().equals("Rule"))
			{
				this.Rule = item.getText().trim();
			}
			else if (item.getName().trim().equals("Type"))
			{
				// Non-numeric text makes Integer.valueOf throw, which aborts construction of the
				// node.
				this.ParseType = Integer.valueOf(item.getText().trim());
			}
			else if (item.getName().trim().equals("Encoding"))
			{
				this.encoding = item.getText().trim();
			}
			else if (item.getName().trim().equals("Replaces"))
			{
				for (int j = 0; j < item.getChildrenLength(); j++)
				{
					XML n = item.getChild(j);
					String[] ss = n.getText().trim().split("\\|\\|\\|");
					if (ss.length == 2)
					{
						Replaces.put(ss[0], ss[1]);
					}
				}
			}
			else
			{
				this.Child = new ParseRuleNode(item);
			}
		}
	}

	public ParseResult parse(String s)
	{
		ParseResult rst = new ParseResult();
		// An empty rule passes the input through unchanged as the only value.
		if (this.Rule.length() == 0)
		{
			rst.IsSuccess = true;
			rst.Value.add(s);
		}
		else
		{
			com.solleto.util.Parser parser = new com.solleto.util.Parser(s);
			if (this.ParseType == 0)
			{
				String[] r = parser.eval(this.Rule);
				parser.dispose();
				if (r.length > 0)
				{
					if (this.Child == null)
					{
						String srst = StringEscapeUtils.unescapeHtml(r[0]);
						Pattern p;
						Matcher m;
						for (String key : this.Replaces.keySet())
						{
							p = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
							m = p.matcher(srst);
							srst = m.replaceAll(this.Replaces.get(key));
						}
						rst.IsSuccess = true;
						rst.Value.add(StringEscapeUtils.unescapeHtml(srst));
					}
					else
					{
						try
						{
							// The first match is fetched as a URL with this node's encoding, and
							// the nested rule's result replaces this one entirely; a failed fetch
							// leaves the empty, unsuccessful result.
							String str = HttpUtil.getString(r[0], this.encoding);
							rst = this.Child.parse(str);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			else
			{
				String[] rs = parser.eval(this.Rule);
				parser.dispose();
				for (String r : rs)
				{
					if (this.Child == null)
					{
						rst.IsSuccess = true;
						String srst = StringEscapeUtils.unescapeHtml(r);
						Pattern p;
						Matcher m;
						for (String key : this.Replaces.keySet())
						{
							p = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
							m = p.matcher(srst);
							srst = m.replaceAll(this.Replaces.get(key));
						}
						// List values also lose every "\r\n" pair before the final unescape, which
						// single values do not.
						rst.Value.add(StringEscapeUtils.unescapeHtml(srst
								.replace("\r\n", "")));
					}
					else
					{
						try
						{
							String str = HttpUtil.getString(r, this.encoding);
							ParseResult temp = this.Child.parse(str);
							// Success if any nested page succeeded; values from all fetched pages
							// are appended in match order.
							rst.IsSuccess = rst.IsSuccess || temp.IsSuccess;
							for (String item : temp.Value)
							{
								rst.Value.add(item);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
		return rst;
	}

	public String getRule()
	{
		return this.Rule;
	}

	public int getType()
	{
		return this.ParseType;
	}

	public HashMap<String, String> getReplaces()
	{
		return this.Replaces;
	}
}
