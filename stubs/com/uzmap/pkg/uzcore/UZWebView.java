package com.uzmap.pkg.uzcore;

/** Stand-in for the APICloud engine's web view, which a module is created with. */
public class UZWebView {
}
