/*
 * Runs the update dialog on the main thread, where onClickUpdate creates this handler. Message 1
 * carries the remote version string or null, message 2 carries download progress in arg1, and
 * message 3 carries the download result. localVersion and remoteUrl must be set by the caller
 * before messages 1 and 3 depend on them.
 */
package com.quanovia.book;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

class UpdateHandler extends Handler {
  public String remoteUrl;
  public String localVersion;
  final MainActivity activity;
  final AlertDialog dialog;
  final TextView versionView;
  final String versionText;

  UpdateHandler(MainActivity activity, TextView versionView, String versionText, AlertDialog dialog) {
    super();
    this.activity = activity;
    this.versionView = versionView;
    this.versionText = versionText;
    this.dialog = dialog;
  }
  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    switch (msg.what) {
      case 1: {
        if (msg.obj != null) {
          String remoteVersion = (String) msg.obj;
          versionView.setText(versionText + remoteVersion);
          // A result below zero means the installed version is older, and only then can OK start a
          // download. Cancel is re-enabled in every case.
          if (AppVersion.compareVersion(localVersion, remoteVersion) < 0) {
            dialog.findViewById(R.id.button_ok).setEnabled(true);
          }
        }

        dialog.findViewById(R.id.button_cancel).setEnabled(true);
        break;
      }
      case 2: {
        ProgressBar bar = dialog.findViewById(R.id.progressBar);
        // Below Android N the bar is not updated at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          bar.setProgress(msg.arg1, true);
        }
        break;
      }
      case 3: {
        if (msg.arg1 == 1) {
          activity.appVersion.installApk();
        }

        dialog.dismiss();
        break;
      }
    }
  }
}
