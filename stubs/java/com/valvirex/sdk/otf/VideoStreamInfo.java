// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): video stream figures.
package com.valvirex.sdk.otf;

public class VideoStreamInfo {
}
