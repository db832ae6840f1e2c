/*
 * Settings and about screen: it shows legal text, the app version and a set of display preferences
 * read from MyPreferences, lets the user change them through two switches and six radio groups,
 * and writes them back only when onBack runs after a change. A single resultCode field, set by
 * both change listeners, records whether anything was touched, and onBack uses it both to decide
 * whether to save and as the activity result. The two link handlers open AboutWebview with a page
 * key, and getResources substitutes a density computed from the screen's horizontal dpi.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

public class AboutActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

    /**
     * Shared by all six radio groups; any selection change marks the screen as changed so onBack
     * will persist the choices and report RESULT_FIRST_USER.
     */
    RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            resultCode = RESULT_FIRST_USER;
        }
    };

    /**
     * Stays RESULT_CANCELED unless a listener fires, so leaving without touching anything skips
     * the save and returns a cancel result.
     */
    private int resultCode = RESULT_CANCELED;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xFFEEEEEE);
        getWindow().setNavigationBarColor(0xFFEEEEEE);

        View view = getWindow().getDecorView();
        int vis = view.getSystemUiVisibility();
        vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        view.setSystemUiVisibility(vis);

        TextView textView = findViewById(R.id.about);
        // The end year comes from a calendar in the GMT+08:00 zone, so the displayed year follows
        // that zone rather than the device's own.
        textView.setText(String.format(
                "Copyright © 2023 - %d 示例开发组\n京ICP备00000000号-1",
                Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.YEAR)
        ));

        MyPreferences mgr = MyPreferences.getInstance(this);
        SharedPreferences pref = mgr.get();

        Switch switch_border = findViewById(R.id.switch_border);
        // Each control is set from the stored value before its listener is attached, so restoring
        // the saved state does not itself flag a change; swapping these two calls would mark every
        // visit as modified. Booleans default to true when nothing is stored.
        switch_border.setChecked(pref.getBoolean("cell_border", true));
        switch_border.setOnCheckedChangeListener(this);
        Switch switch_background = findViewById(R.id.switch_background);
        switch_background.setChecked(pref.getBoolean("cell_background", true));
        switch_background.setOnCheckedChangeListener(this);

        RadioGroup radioGroup0 = findViewById(R.id.group0);
        // The stored int is used directly as a child position, so it must lie between 0 and the
        // group's child count minus one; with nothing stored the fifth button (index 4) is chosen.
        RadioButton child = (RadioButton)(radioGroup0.getChildAt(pref.getInt("website_color", 4)));
        child.setChecked(true);
        radioGroup0.setOnCheckedChangeListener(radioGroupListener);
        RadioGroup radioGroup1 = findViewById(R.id.group1);
        child = (RadioButton)(radioGroup1.getChildAt(pref.getInt("book_color", 4)));
        child.setChecked(true);
        radioGroup1.setOnCheckedChangeListener(radioGroupListener);
        RadioGroup radioGroup2 = findViewById(R.id.group2);
        child = (RadioButton)(radioGroup2.getChildAt(pref.getInt("document_color", 4)));
        child.setChecked(true);
        radioGroup2.setOnCheckedChangeListener(radioGroupListener);

        BitmapDrawable drawable0 = ((BitmapDrawable)(getResources().getDrawable(R.drawable.style_0)));
        // Each style icon is scaled to 18/32 of its intrinsic size, e.g. a 64 by 48 pixel bitmap
        // gets bounds of 36 by 27, with integer division truncating; setCompoundDrawables uses
        // these bounds as given.
        drawable0.setBounds(0, 0, 18 * drawable0.getIntrinsicWidth() / 32, 18 * drawable0.getIntrinsicHeight() / 32);
        BitmapDrawable drawable1 = ((BitmapDrawable)(getResources().getDrawable(R.drawable.style_1)));
        drawable1.setBounds(0, 0, 18 * drawable1.getIntrinsicWidth() / 32, 18 * drawable1.getIntrinsicHeight() / 32);
        BitmapDrawable drawable2 = ((BitmapDrawable)(getResources().getDrawable(R.drawable.style_2)));
        drawable2.setBounds(0, 0, 18 * drawable2.getIntrinsicWidth() / 32, 18 * drawable2.getIntrinsicHeight() / 32);
        RadioGroup radioGroup0b = findViewById(R.id.group0b);
        // Style defaults differ per group: website 2, book 1, document 0. The same three drawable
        // instances are reused on the buttons of all three style groups.
        child = (RadioButton)(radioGroup0b.getChildAt(pref.getInt("website_style", 2)));
        child.setChecked(true);
        radioGroup0b.setOnCheckedChangeListener(radioGroupListener);
        ((RadioButton)radioGroup0b.getChildAt(0)).setCompoundDrawables(null, null, drawable0, null);
        ((RadioButton)radioGroup0b.getChildAt(1)).setCompoundDrawables(null, null, drawable1, null);
        ((RadioButton)radioGroup0b.getChildAt(2)).setCompoundDrawables(null, null, drawable2, null);

        RadioGroup radioGroup1b = findViewById(R.id.group1b);
        child = (RadioButton)(radioGroup1b.getChildAt(pref.getInt("book_style", 1)));
        child.setChecked(true);
        radioGroup1b.setOnCheckedChangeListener(radioGroupListener);
        ((RadioButton)radioGroup1b.getChildAt(0)).setCompoundDrawables(null, null, drawable0, null);
        ((RadioButton)radioGroup1b.getChildAt(1)).setCompoundDrawables(null, null, drawable1, null);
        ((RadioButton)radioGroup1b.getChildAt(2)).setCompoundDrawables(null, null, drawable2, null);

        RadioGroup radioGroup2b = findViewById(R.id.group2b);
        child = (RadioButton)(radioGroup2b.getChildAt(pref.getInt("document_style", 0)));
        child.setChecked(true);
        radioGroup2b.setOnCheckedChangeListener(radioGroupListener);
        ((RadioButton)radioGroup2b.getChildAt(0)).setCompoundDrawables(null, null, drawable0, null);
        ((RadioButton)radioGroup2b.getChildAt(1)).setCompoundDrawables(null, null, drawable1, null);
        ((RadioButton)radioGroup2b.getChildAt(2)).setCompoundDrawables(null, null, drawable2, null);

        TextView version = findViewById(R.id.textview8);
        // If the package lookup fails, the label shows just "V " with no version number.
        String versionName = "V ";
        try {
            versionName = "V " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setText(versionName);
    }

    @Override
    public Resources getResources() {
        Resources resource = super.getResources();
        // Round the density to a multiple of 40 dpi derived from the horizontal dpi.
        DisplayMetrics dm = resource.getDisplayMetrics();
        // Worked example: xdpi 420.5 gives 420.5 / 40 = 10.51, plus 0.5 = 11.01, truncated to 11,
        // so densityDpi is 440 and density 2.75. The metrics object is modified in place on every
        // call, and scaledDensity is forced equal to density so sp text sizes ignore the user's
        // font scale.
        dm.densityDpi = (int)(dm.xdpi / 40 + 0.5) * 40;
        dm.density = dm.densityDpi / 160.0f;
        dm.scaledDensity = dm.density;
        return resource;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lifecycle is notified after the framework callback in both onStart and onStop.
        Lifecycle.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Lifecycle.onStop(this);
    }

    public void onAgreement(View v) {
        Intent intent = new Intent(this, AboutWebview.class);
        intent.putExtra("page", "agreement");
        // Request codes 5 and 6 distinguish the agreement and privacy pages; AboutWebview reads
        // the "page" extra to choose which asset to show.
        startActivityForResult(intent, 5);
    }

    public void onPrivacy(View v) {
        Intent intent = new Intent(this, AboutWebview.class);
        intent.putExtra("page", "privacy");
        startActivityForResult(intent, 6);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Called for both switches; any toggle, even one later reversed, marks the screen as
        // changed.
        resultCode = RESULT_FIRST_USER;
    }

    public void onBack(View v) {
        // Saving happens only when something was flagged; the values written are read back from
        // the current widget states rather than tracked during the session.
        if (resultCode == RESULT_FIRST_USER) {
            MyPreferences mgr = MyPreferences.getInstance(this);
            SharedPreferences pref = mgr.get();
            if (null != pref) {
                SharedPreferences.Editor editor = pref.edit();

                Switch switch_border = findViewById(R.id.switch_border);
                editor.putBoolean("cell_border", switch_border.isChecked());
                Switch switch_background = findViewById(R.id.switch_background);
                editor.putBoolean("cell_background", switch_background.isChecked());

                RadioGroup radioGroup0 = findViewById(R.id.group0);
                // Stores the position of the first checked button; if none is checked the loop
                // ends without writing, leaving the previously stored value in place.
                for (int i = 0; i < radioGroup0.getChildCount(); i++) {
                    RadioButton child = (RadioButton) (radioGroup0.getChildAt(i));
                    if (child.isChecked()) {
                        editor.putInt("website_color", i);
                        break;
                    }
                }

                RadioGroup radioGroup0b = findViewById(R.id.group0b);
                for (int i = 0; i < radioGroup0b.getChildCount(); i++) {
                    RadioButton child = (RadioButton) (radioGroup0b.getChildAt(i));
                    if (child.isChecked()) {
                        editor.putInt("website_style", i);
                        break;
                    }
                }

                RadioGroup radioGroup1 = findViewById(R.id.group1);
                for (int i = 0; i < radioGroup1.getChildCount(); i++) {
                    RadioButton child = (RadioButton) (radioGroup1.getChildAt(i));
                    if (child.isChecked()) {
                        editor.putInt("book_color", i);
                        break;
                    }
                }

                RadioGroup radioGroup1b = findViewById(R.id.group1b);
                for (int i = 0; i < radioGroup1b.getChildCount(); i++) {
                    RadioButton child = (RadioButton) (radioGroup1b.getChildAt(i));
                    if (child.isChecked()) {
                        editor.putInt("book_style", i);
                        break;
                    }
                }

                RadioGroup radioGroup2 = findViewById(R.id.group2);
                for (int i = 0; i < radioGroup2.getChildCount(); i++) {
                    RadioButton child = (RadioButton) (radioGroup2.getChildAt(i));
                    if (child.isChecked()) {
                        editor.putInt("document_color", i);
                        break;
                    }
                }

                RadioGroup radioGroup2b = findViewById(R.id.group2b);
                for (int i = 0; i < radioGroup2b.getChildCount(); i++) {
                    RadioButton child = (RadioButton) (radioGroup2b.getChildAt(i));
                    if (child.isChecked()) {
                        editor.putInt("document_style", i);
                        break;
                    }
                }

                // commit writes synchronously, so the values are stored before setResult and
                // finish run.
                editor.commit();
            }
        }
        // The caller receives RESULT_FIRST_USER after any change, otherwise RESULT_CANCELED.
        this.setResult(resultCode);
        finish();
    }
}
