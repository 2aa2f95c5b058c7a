package com.elleno.stat;

public final class R {
}
