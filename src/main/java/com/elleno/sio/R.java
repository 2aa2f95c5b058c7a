package com.elleno.sio;

public final class R {
}
