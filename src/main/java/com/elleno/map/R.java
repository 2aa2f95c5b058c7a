package com.elleno.map;

final public class R {
}
