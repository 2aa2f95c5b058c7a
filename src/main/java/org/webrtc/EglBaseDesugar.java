/*
 * Static entry point returning the EglBase built by EglBase$$CC's static create.
 */
package org.webrtc;

public class EglBaseDesugar {
    public static EglBase create() {
        return EglBase$$CC.create$$STATIC$$();
    }
}
