package com.elleno.commons;

public final class R
{
}
