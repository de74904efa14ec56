/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.dsi.core.interfaces;

/**
 * An environment of a DSI driver.
 */
public interface IEnvironment {
}
