package com.elleno.trtc;

public final class R {}
