package com.yc.framework.bridge;

/**
 * Listener type that a MidletApp may be given.
 */
public interface MidletCallbacks {
}
