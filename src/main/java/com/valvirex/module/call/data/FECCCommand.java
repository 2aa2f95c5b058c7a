/*
 * Seven camera control values: three pairs of opposite moves, plus STOP.
 */
package com.valvirex.module.call.data;

/**
 * Far-end camera control commands.
 */
public enum FECCCommand {
    TURN_LEFT, TURN_RIGHT, TILT_UP, TILT_DOWN, ZOOM_IN, ZOOM_OUT, STOP
}
