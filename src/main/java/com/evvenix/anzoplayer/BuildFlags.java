/*
 * Holds a compile-time flag that is false in this build.
 */
package com.evvenix.anzoplayer;

public final class BuildFlags {
    public static final boolean DEBUG = false;
}
