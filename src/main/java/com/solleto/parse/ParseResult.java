/*
 * Outcome of one rule: success flag and extracted values, initially empty.
 */
package com.solleto.parse;

import java.util.Vector;

public class ParseResult
{
	public boolean IsSuccess;
	public Vector<String> Value;

	public ParseResult()
	{
		this.IsSuccess = false;
		this.Value = new Vector<String>();
	}
}
