/*
 * Declares an empty final class that holds no state or behavior.
 */
package com.pririto.robotctl.model;

public final class Presets$$ExternalSyntheticBackport0 {}
