// Stand-in for the Umeng common settings: the update service's debug switch.
package com.umeng.common;

public class Log {
    public static boolean LOG = false;
}
