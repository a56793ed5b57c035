/*
 * Delegates rule evaluation to a remote service. It sends the page URL and the comma-joined rule
 * names as query parameters, then reads a JSON object that maps each rule name to an array of
 * strings.
 */
package com.solleto.parse;

import com.solleto.util.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteParser extends Parser
{
	private final static String REMOTEURL = "http://203.0.113.1/parse.aspx";

	@Override
	public HashMap<String, String[]> parse(String url, String page,
			String[] ruleNames,boolean iscache)
	{
		HashMap<String, String[]> rst = new HashMap<String, String[]>();
		try
		{
			String requestUrl = REMOTEURL.concat("?url="
					+ URLEncoder.encode(url));
			// Rule names are joined as they are, e.g. ["title","body"] gives "&rule=title,body",
			// while the URL itself is form-encoded.
			requestUrl = requestUrl.concat("&rule="
					+ StringUtils.join(ruleNames, ","));

			JSONObject json = new JSONObject(HttpUtil.getString(requestUrl));
			for (String name : ruleNames)
			{
				// getJSONArray throws when a name is absent, and the catch then returns only the
				// names read before it.
				JSONArray values = json.getJSONArray(name);
				String[] ss = new String[values.length()];
				for (int i = 0; i < values.length(); i++)
				{
					ss[i] = values.getString(i);
				}
				rst.put(name, ss);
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
