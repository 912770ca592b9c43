package com.yc.framework.plugin.gcf.util;

/**
 * Helper of the Generic Connection Framework that AppManager keeps for the running MIDlet.
 */
public interface GcfHelper {
}
