package com.valvirex.sdk.model;

/**
 * Face recognition result of a participant.
 */
public class AIParam {
}
