/*
 * Runs the APK download off the main thread, then posts a message with what = 3 to the same
 * UpdateHandler, with arg1 set to 1 on success and 0 on failure.
 */
package com.quanovia.book;

import android.os.Message;

class ApkDownloadThread extends Thread {
    private final UpdateHandler handler;
    final MainActivity activity;
    ApkDownloadThread(MainActivity activity, UpdateHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        boolean result = activity.appVersion.getRemoteApk(handler.remoteUrl, handler);
        Message message = handler.obtainMessage();
        message.what = 3;
        message.arg1 = result ? 1 : 0;
        handler.sendMessage(message);
    }
}
