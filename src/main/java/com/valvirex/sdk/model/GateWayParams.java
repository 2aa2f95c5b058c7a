package com.valvirex.sdk.model;

/**
 * Gateway settings a request may carry (the HTTP client reads none yet).
 */
public class GateWayParams {
}
