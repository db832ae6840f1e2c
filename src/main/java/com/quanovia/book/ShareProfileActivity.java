/*
 * Shows the user's share number from the ydsg_id preference, or the share_no_number text when none
 * is set, in a light-coloured window. Start and stop are reported to Lifecycle.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class ShareProfileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDefaultTypeface(this);
        this.setContentView(R.layout.share_profile_activity);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(0xffeeeeee);
        this.getWindow().setNavigationBarColor(0xffeeeeee);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The number is given by the server on registration; until then there is none to show.
        SharedPreferences preferences = MyPreferences.getInstance(this).get();
        // 0 is the default when the key is absent, so any value of 0 or less shows the placeholder
        // text.
        int myself = preferences.getInt("ydsg_id", 0);
        TextView textView = this.findViewById(R.id.ydsg_id);
        if(myself > 0){
            textView.setText(String.valueOf(myself));
        }else{
            textView.setText(R.string.share_no_number);
        }
    }
    @Override
    public Resources getResources(){
        Resources resources = super.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // the same density as the other share screens: xdpi rounded to a multiple of 40
        metrics.densityDpi = (int)(metrics.xdpi / 40 + 0.5) * 40;
        metrics.density = metrics.scaledDensity = metrics.densityDpi / 160f;
        return resources;
    }
    @Override
    protected void onStart(){
        super.onStart();
        // Reported in onStart and onStop as a pair.
        Lifecycle.onStart(this);
    }
    @Override
    protected void onStop(){
        super.onStop();
        Lifecycle.onStop(this);
    }

    /**
     * The View parameter fits a click handler named by a layout's onClick attribute.
     */
    public void onFinish(View view){
        this.finish();
    }
}
