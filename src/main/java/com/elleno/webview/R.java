package com.elleno.webview;

public final class R {}
