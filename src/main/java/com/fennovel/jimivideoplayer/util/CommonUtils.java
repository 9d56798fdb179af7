/*
 * Answers permission checks for this process through Context.checkPermission with its own pid and
 * uid, and builds random 15-digit numeric IDs. Every permission method delegates to hasPermission,
 * so they differ only in the permission name.
 */
package com.fennovel.jimivideoplayer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.security.SecureRandom;

/**
 * Description: SDK通用工具，权限检测与随机ID
 */
public class CommonUtils {

    /**
     * 是否拥有读取手机状态权限
     */
    public static boolean isReadPhoneState(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 是否拥有录音权限
     */
    public static boolean isRecordAudio(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * 是否拥有外部存储写权限
     */
    public static boolean isWriteExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 是否拥有外部存储读权限
     */
    public static boolean isReadExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 生成一个新的15位随机数字ID，手机无法提供设备ID时使用
     *
     * @return 15位数字字符串
     */
    public static String getRandomImei() {
        // No value is cached, so each call returns a new ID.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < 15; i++) {
            // Every position is an independent digit from 0 to 9, leading zeros included. The
            // result is therefore always exactly 15 characters.
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static boolean hasPermission(Context context, String permission) {
        // Uses this process's own pid and uid, so the answer is whether the app itself holds the
        // permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
