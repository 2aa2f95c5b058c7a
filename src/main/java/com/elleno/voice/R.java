package com.elleno.voice;

public final class R {}
