package com.syrerel.gas;

import android.content.Context;

import com.syrerel.gas.lib.SacJscript;

/**
 * Adds nothing to SacJscript; it only passes the Context on to its constructor.
 */
public class JScript extends SacJscript
{
	public JScript(Context context) {
		super(context);
	}
}
