/*
 * Returns the Android user id from the platform's static getCallingUserId, invoked by reflection
 * from a class chosen by SDK level.
 */
package com.torrono.tv.lib.plugin.reflect;

import android.os.Build;
import android.os.UserHandle;

public class UserIdUtils {

    public static int getCallingUserId() {
        int userId = 0;
        // API 17 and later provide the method on UserHandle; older releases load android.os.UserId
        // by name, and a null target works because the method is static.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            userId = (Integer) ReflectUtils.invokeMethod(UserHandle.class, "getCallingUserId", null, null, null);
        } else {
            userId = (Integer) ReflectUtils.invokeMethod(ReflectUtils.loadClass("android.os.UserId"), "getCallingUserId", null, null, null);
        }
        return userId;
    }
}
