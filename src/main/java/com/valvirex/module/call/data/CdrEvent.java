package com.valvirex.module.call.data;

/**
 * A call detail record report of the call engine (the processor takes no fields from it).
 */
public class CdrEvent {
}
