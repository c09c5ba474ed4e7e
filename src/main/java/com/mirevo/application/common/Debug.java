/*
 * Holds a debug flag and a build label; init passes the flag to the statistics service's debug
 * switch.
 */
package com.mirevo.application.common;

import com.baidu.mobstat.StatService;

public class Debug
{
    public static boolean CONST_DEBUG = false;
    public static String BUILD_VERSION_DATE = "内部版本号：2.0.150325.18";
    
    public static void init()
    {
        StatService.setDebugOn(CONST_DEBUG);
    }
    
    private static void enableStrictMode()
    {
    }
}
