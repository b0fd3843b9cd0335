/*
 * Connection lifecycle states that each link reports to its listener through onState.
 */
package com.pririto.robotctl.bt;

public enum BtState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
