package com.elleno.social;

public final class R {
}
