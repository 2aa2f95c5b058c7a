// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): GPU information of the device.
package com.valvirex.sdk.otf;

public class GpuInfoResult {
}
