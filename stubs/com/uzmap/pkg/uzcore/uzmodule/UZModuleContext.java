package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/** Stand-in for the APICloud engine's context of one JS call: its parameters and its callback. */
public class UZModuleContext {
	private final JSONObject params;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public long optLong(String name, long fallback) {
		return params.optLong(name, fallback);
	}

	/** Hands ret and err to the page's callback, which here prints them on one line. */
	public void error(JSONObject ret, JSONObject err, boolean delete) {
		// delete is ignored; the engine drops the callback after a call with true.
		System.out.println(ret + " " + err);
	}
}
