/*
 * Holds one server address with no setter, so it stays null unless something outside the class
 * fills it.
 */
package com.valvirex.sdk.module.rest.model;

/**
 * Server addresses the conferencing cloud hands out at login.
 */
public class ServerConfig {

    private String matrixApplicationServer;

    public String getMatrixApplicationServer() {
        return matrixApplicationServer;
    }
}
