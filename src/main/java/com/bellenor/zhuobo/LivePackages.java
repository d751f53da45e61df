/*
 * Keeps a fixed list of live-streaming app package names and maps each one to a display name. It
 * also stores the last chosen package in the live_app shared preferences under last_live_pkg.
 * saveLivePackage and getSavedPackage both filter through matchKnownPackage. Only listed names are
 * written, and a stored name that is no longer listed reads back as null.
 */
package com.bellenor.zhuobo;

import android.content.Context;

/**
 * 直播 App 注册表。
 */
public abstract class LivePackages {

    /** 遍历顺序 = 列表顺序。 */
    public static final String[] KNOWN_PACKAGES = {
            "com.ss.android.ugc.aweme",       // 抖音
            "com.ss.android.ugc.aweme.lite",  // 抖音极速版
            "com.ss.android.ugc.livepro",     // 抖音直播伴侣
            "com.tencent.mm",                 // 微信（视频号）
            "com.smile.gifmaker",             // 快手
            "com.kuaishou.nebula",            // 快手极速版
            "tv.danmaku.bili",                // B站
            "com.taobao.taobao",              // 淘宝
            "com.taobao.live",                // 淘宝直播
            "com.xingin.xhs",                 // 小红书
            "com.jingdong.app.mall",          // 京东
            "com.xunmeng.pinduoduo",          // 拼多多
            "com.duowan.kiwi",                // 虎牙
            "air.tv.douyu.android",           // 斗鱼
    };

    /**
     * Unknown names come back unchanged and null becomes an empty string, so the result is never
     * null.
     */
    public static String appDisplayName(String packageName) {
        if (packageName == null) return "";
        switch (packageName) {
            case "com.ss.android.ugc.aweme": return "抖音";
            case "com.ss.android.ugc.aweme.lite": return "抖音极速版";
            case "com.ss.android.ugc.livepro": return "抖音直播伴侣";
            case "com.tencent.mm": return "微信（视频号）";
            case "com.smile.gifmaker": return "快手";
            case "com.kuaishou.nebula": return "快手极速版";
            case "tv.danmaku.bili": return "B站";
            case "com.taobao.taobao": return "淘宝";
            case "com.taobao.live": return "淘宝直播";
            case "com.xingin.xhs": return "小红书";
            case "com.jingdong.app.mall": return "京东";
            case "com.xunmeng.pinduoduo": return "拼多多";
            case "com.duowan.kiwi": return "虎牙";
            case "air.tv.douyu.android": return "斗鱼";
            default: return packageName;
        }
    }

    /**
     * ctx must not be null; a missing preference gives null, and matchKnownPackage passes that
     * through.
     */
    public static String getSavedPackage(Context ctx) {
        String saved = ctx.getSharedPreferences("live_app", Context.MODE_PRIVATE)
                .getString("last_live_pkg", null);
        // 只返回仍在注册表内的包名
        return matchKnownPackage(saved);
    }

    public static String matchKnownPackage(String packageName) {
        if (packageName == null) return null;
        for (String known : KNOWN_PACKAGES) {
            // Matching is exact and case-sensitive, and the array's own string is returned.
            if (known.equals(packageName)) return known;
        }
        return null;
    }

    public static void saveLivePackage(Context ctx, String packageName) {
        // Unlisted or null names are ignored, and any previously saved value is kept.
        if (matchKnownPackage(packageName) == null) return;
        // apply updates the in-memory preferences at once and writes to disk in the background.
        ctx.getSharedPreferences("live_app", Context.MODE_PRIVATE)
                .edit().putString("last_live_pkg", packageName).apply();
    }
}
