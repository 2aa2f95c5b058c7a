// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): an active speaker.
package com.valvirex.sdk.otf;

public class Speaker {
}
