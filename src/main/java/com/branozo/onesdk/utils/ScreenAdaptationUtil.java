/*
 * Detects display cutouts and rounded corners through vendor system features, resource flags,
 * system properties and secure settings, and reads cutout geometry from WindowInsets by
 * reflection. Every probe catches its own errors and falls back to false, -1 or null, so a device
 * without the vendor class or API reports no cutout. The methods share no state and can be called
 * in any order. Two Huawei helpers switch a window's side display mode and read Huawei safe
 * insets.
 */
package com.branozo.onesdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class ScreenAdaptationUtil {

    /**
     * True only when the package manager declares this exact feature name.
     */
    public static boolean isOppoSupport(Context context) {
        return context.getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Flags passed to FtFeature.isFeatureSupport; isVivoSupport needs both to report true, while
     * isVivoRound checks only FEATURE_ROUND.
     */
    private static final int FEATURE_GROOVE = 0x00000020;
    private static final int FEATURE_ROUND = 0x00000008;

    public static boolean isVivoSupport() {
        boolean ret = false;
        try {
            Class<?> ftFeature = Class.forName("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            // isFeatureSupport is invoked as a static method, so the receiver argument passed to
            // invoke is ignored.
            Object isNotchInScreenSupport = method.invoke(ftFeature, FEATURE_GROOVE);
            // Results are compared through toString, so a null result throws, is caught below and
            // leaves ret false; a missing FtFeature class ends the same way.
            Object isFillet = method.invoke(ftFeature, FEATURE_ROUND);
            //true if both groove and round corners are supported
            ret = (isNotchInScreenSupport.toString().equals("true") && isFillet.toString().equals("true"));
        } catch (Throwable e) {
        }
        return ret;
    }

    public static boolean isVivoRound() {
        boolean ret = false;
        try {
            Class<?> ftFeature = Class.forName("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            Object isFillet = method.invoke(ftFeature, FEATURE_ROUND);
            ret = isFillet.toString().equals("true");
        } catch (Throwable e) {
        }
        return ret;
    }

    public static boolean isHuaweiSupport() {
        boolean ret = false;
        try {
            Class<?> hwNotchSizeUtilClass = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = hwNotchSizeUtilClass.getMethod("hasNotchInScreen");
            // The returned Boolean is unboxed; any reflection failure keeps the default false.
            ret = (boolean) hasNotchInScreen.invoke(hwNotchSizeUtilClass);
        } catch (Throwable e) {
        }
        return ret;
    }


    /**
     * Uses the same feature-flag check as isOppoSupport, with a different feature name.
     */
    public static boolean isZTESupport(Context context) {
        return context.getPackageManager()
                .hasSystemFeature("com.zte.hardware.display.camera_notch");
    }

    public static boolean isLenovoSupport(Context context) {

        //获取系统资源服务
        Resources res = context.getResources();
        //尝试从系统res中获取相关属性的bool，如果有就返回他的值
        int resourceId = res.getIdentifier("config_screen_has_notch", "bool", "android");
        // getIdentifier returns 0 when the framework has no such bool resource, so absence reads
        // as no notch.
        if (resourceId > 0) {
            return res.getBoolean(resourceId);
        }

        return false;
    }

    /**
     * 判断小米刘海屏手机
     */
    public static boolean hasNotchXiaoMi(Activity activity) {
        // getInt falls back to 0 when the property is unset; only the value 1 counts as a notch.
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("getInt", String.class, int.class);
            int ret = (int) get.invoke(clz, "ro.miui.notch", 0);
            return ret == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isDisplayNotchStatus(Context context) {

        boolean isNotchScreenEffect = false;
        try {
            // A missing setting reads as 0, so only an explicit 1 sets the result to true.
            if (Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1) {
                isNotchScreenEffect = true;
            }
        } catch (Exception e) {

        }
        return isNotchScreenEffect;
    }

    /**
     * Reads one safe inset in pixels from the cutout; type is matched case-insensitively, so "Top"
     * calls getSafeInsetTop. Below API 28, and with null insets, an unknown type, no cutout or a
     * reflection error, the result is -1.
     */
    public static int getSafeInset(WindowInsets windowInsets, String type) {
        int ret = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (windowInsets == null) {
                return -1;
            }
            String methodName;
            if ("left".equalsIgnoreCase(type)) {
                methodName = "getSafeInsetLeft";
            } else if ("top".equalsIgnoreCase(type)) {
                methodName = "getSafeInsetTop";
            } else if ("right".equalsIgnoreCase(type)) {
                methodName = "getSafeInsetRight";
            } else if ("bottom".equalsIgnoreCase(type)) {
                methodName = "getSafeInsetBottom";
            } else {
                return ret;
            }
            try {
                Method method = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = method.invoke(windowInsets);
                // A display without a cutout yields -1 rather than 0.
                if (displayCutout == null) {
                    return -1;
                }
                Class<?> displayCutoutClass = Class.forName("android.view.DisplayCutout");
                Method cutoutMethod = displayCutoutClass.getMethod(methodName);

                ret = (int) cutoutMethod.invoke(displayCutout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same lookup as getSafeInset, but returns the cutout's bounding Rect on that side and needs
     * API 29, where these getters exist; every fallback is null.
     */
    public static Rect getBoundingRect(WindowInsets windowInsets, String type) {
        Rect rect = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (windowInsets == null) {
                return null;
            }
            String methodName;
            if ("left".equalsIgnoreCase(type)) {
                methodName = "getBoundingRectLeft";
            } else if ("top".equalsIgnoreCase(type)) {
                methodName = "getBoundingRectTop";
            } else if ("right".equalsIgnoreCase(type)) {
                methodName = "getBoundingRectRight";
            } else if ("bottom".equalsIgnoreCase(type)) {
                methodName = "getBoundingRectBottom";
            } else {
                return rect;
            }
            try {
                Method method = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = method.invoke(windowInsets);
                if (displayCutout == null) {
                    return null;
                }
                Class<?> displayCutoutClass = Class.forName("android.view.DisplayCutout");
                Method cutoutMethod = displayCutoutClass.getMethod(methodName);

                rect = (Rect) cutoutMethod.invoke(displayCutout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rect;
    }

    /**
     * Returns all cutout rectangles from API 28 on, or null when they are unavailable; the list is
     * cast unchecked.
     */
    public static List<Rect> getBoundingRects(WindowInsets windowInsets) {
        List<Rect> ret = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (windowInsets == null) {
                return null;
            }
            try {
                Method method = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = method.invoke(windowInsets);
                if (displayCutout == null) {
                    return null;
                }
                Class<?> displayCutoutClass = Class.forName("android.view.DisplayCutout");
                Method cutoutMethod = displayCutoutClass.getMethod("getBoundingRects");

                ret = (List<Rect>) cutoutMethod.invoke(displayCutout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Finds the nested LayoutParamsEx class, wraps the window's current attributes in it and sets
     * its side display mode to the class's LAYOUT_IN_DISPLAY_SIDE_MODE_ALWAYS value. Does nothing
     * for a null window or when the vendor class is absent; reflection errors are only printed.
     */
    public static void setHuaweiSideRegionMode(Window window) {
        if (window == null) {
            return;
        }
        try {
            Class<?> windowManagerExClass = Class.forName("com.huawei.android.view.WindowManagerEx");
            Class<?>[] classes = windowManagerExClass.getDeclaredClasses();
            for (Class<?> className : classes) {
                if ("LayoutParamsEx".equals(className.getSimpleName())) {
                    Constructor<?> layoutParamsExConstructor = className.getDeclaredConstructor(WindowManager.LayoutParams.class);
                    Method methodSetDisplaySideMode = className.getDeclaredMethod("setDisplaySideMode", int.class);
                    Field fieldSideAlwaysMode = className.getDeclaredField("LAYOUT_IN_DISPLAY_SIDE_MODE_ALWAYS");
                    if (null != layoutParamsExConstructor && null != methodSetDisplaySideMode && null != fieldSideAlwaysMode) {
                        methodSetDisplaySideMode.setAccessible(true);
                        fieldSideAlwaysMode.setAccessible(true);
                        Object layoutParamsExObject = layoutParamsExConstructor.newInstance(window.getAttributes());
                        // getInt on a static field ignores its argument.
                        methodSetDisplaySideMode.invoke(layoutParamsExObject, fieldSideAlwaysMode.getInt(className));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the static getDisplaySafeInsets of LayoutParamsEx with these insets and returns its
     * Rect; the result is null for null insets or when the lookup fails.
     */
    public static Rect getHuaweiSafeInsets(WindowInsets windowInsets) {
        if (windowInsets == null) {
            return null;
        }
        Rect ret = null;
        try {
            Class<?> windowManagerExClass = Class.forName("com.huawei.android.view.WindowManagerEx");
            Class<?>[] declaredClasses = windowManagerExClass.getDeclaredClasses();
            for (Class<?> declaredClass : declaredClasses) {
                if ("LayoutParamsEx".equals(declaredClass.getSimpleName())) {
                    // The parameter type is the runtime class of windowInsets, which must match
                    // the declared signature for the lookup to succeed.
                    Method method = declaredClass.getDeclaredMethod("getDisplaySafeInsets", windowInsets.getClass());
                    if (method != null) {
                        method.setAccessible(true);
                        ret = (Rect) method.invoke(declaredClass, windowInsets);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
