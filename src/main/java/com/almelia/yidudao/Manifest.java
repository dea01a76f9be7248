/*
 * Exposes the app's custom permission name as a constant under Manifest.permission.
 */
package com.almelia.yidudao;

/**
 * Wrapper class for AndroidManifest.xml
 */
public final class Manifest {
    public static final class permission {
        public static final String yidudao = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.almelia.yidudao";
    }
}
