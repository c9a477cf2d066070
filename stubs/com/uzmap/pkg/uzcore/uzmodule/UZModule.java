package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

/** Stand-in for the APICloud engine's module base class. */
public class UZModule {
	public UZModule(UZWebView webView) {
	}

	/** The engine calls this when the page closes. */
	protected void onClean() {
	}
}
