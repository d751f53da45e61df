/*
 * Stops the live session's pieces in order: audio auto-play and playback first, then the
 * keep-alive and status-overlay services. Each stopService call is wrapped so that one failure
 * does not skip the next. A null context does nothing.
 */
package com.bellenor.zhuobo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 收摊：关闭自动播放并停音频，停保活服务，收悬浮条。
 */
abstract class LiveTeardown {

    static void stopLiveServices(Context ctx) {
        if (ctx == null) return;

        // 关闭自动播放并停止音频
        AudioPlaybackService.setAutoPlay(ctx, false);
        AudioPlaybackService.stopIfRunning();

        try {
            ctx.stopService(new Intent(ctx, KeepAliveService.class));
        } catch (Exception e) {
            Log.w("LiveTeardown", "停保活服务失败: " + e.getMessage());
        }

        try {
            ctx.stopService(new Intent(ctx, StatusOverlayService.class));
        } catch (Exception e) {
            Log.w("LiveTeardown", "收悬浮条失败: " + e.getMessage());
        }

        Log.i("LiveTeardown", "收摊完成：autoPlay=false，音频/保活/悬浮条已停");
    }
}
