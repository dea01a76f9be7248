/*
 * Holds oriSys, a public static string that other code can read or reassign.
 */
package com.almelia.yidudao;

public class GlobalConstant {
    public static String oriSys="14";
}
