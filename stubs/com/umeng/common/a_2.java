// Stand-in for the Umeng common settings: the update service's debug switch.
package com.umeng.common;

public class a_2 {
    public static boolean a = false;
}
