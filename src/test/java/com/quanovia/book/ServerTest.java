package com.quanovia.book;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    // runs posted work until the condition holds (bounded)
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registration() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.button_ok).performClick();

        SharedPreferences prefs = MyPreferences.getInstance(activity).get();
        waitFor(() -> prefs.getBoolean("user_info", false));
        int id = prefs.getInt("ydsg_id", 0);
        assertTrue(id >= 100000000 && id <= 999999999);
    }
}
