package com.elleno.talk;

public final class R {
}
