/*
 * Launches the app through the manifest's launcher entry, accepts the first-run privacy dialog,
 * then flattens chosen tables of the home page's HTML into text rows. It prints those rows and
 * checks them against the stub server's default data. A second test checks the device fields that
 * accepting the dialog stores in the qbr_book preferences. Both rely on the rule nulling the app's
 * singletons, so each test starts its launch from fresh app state.
 */
package com.quanovia.book;

import static com.quanovia.book.StubServerRule.homePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The start: Android launches the manifest's launcher activity; on a first run the privacy dialog
// comes first, and the home page is built from the default data. `mvn -q test -Dtest=StartTest`
// prints what that page shows.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public StubServerRule server = new StubServerRule();

    /**
     * Asks the package manager for this package's MAIN/LAUNCHER activities instead of naming a
     * class, so the test follows the manifest; asSubclass throws if that activity is not a
     * MainActivity, and setup() leaves it resumed with the first-run dialog showing.
     */
    static MainActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), intent).setup().get();
    }

    // The text of each row of the page's table with that id.
    static List<String> rows(String html, String table) {
        // DOTALL lets a match cross line breaks and the lazy group stops at the first closing tag;
        // the id enters the pattern unquoted, so it must hold no regex metacharacters, and a
        // missing table gives an empty list.
        Matcher t = Pattern.compile("<table id=\"" + table + "\">(.*?)</table>", Pattern.DOTALL).matcher(html);
        List<String> rows = new ArrayList<>();
        if (t.find()) {
            Matcher r = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL).matcher(t.group(1));
            while (r.find()) {
                // Cells end in ' | ' and div blocks in a space before every tag is stripped:
                // <td><div>a</div><div>b</div></td><td>c</td> becomes 'a b  | c |'.
                String row = r.group(1).replaceAll("</div>", " ").replaceAll("</td>", " | ").replaceAll("<[^>]*>", "").trim();
                // Rows of only separators and blanks, such as empty cells giving '|  |', are
                // dropped, so counts below ignore spacer rows.
                if (!row.replace("|", "").trim().isEmpty()) rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();

        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("first run shows the privacy dialog", privacy);
        System.out.println("First run: the privacy dialog is shown; accepting it.");
        privacy.findViewById(R.id.button_ok).performClick();

        // The page is built when the window gains focus, so homePage sends focus and runs 200 ms
        // of posted work before reading what the WebView loaded.
        String html = homePage(activity);
        for (String table : new String[] {"calendar", "websites", "books", "documents"}) {
            System.out.println("== " + table + " ==");
            for (String row : rows(html, table)) System.out.println("  " + row);
        }
        assertEquals(2, rows(html, "calendar").size());
        assertTrue(rows(html, "websites").get(0).startsWith("百度 | 新浪 | 知乎"));
        assertTrue(rows(html, "books").get(0).startsWith("示例书籍"));
        assertTrue(rows(html, "documents").get(0).startsWith("sample"));
    }

    @Test
    public void privacyConsentStoresTheDeviceFields() throws Exception {
        // a device has an android id; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_ok).performClick();

        SharedPreferences shared = RuntimeEnvironment.getApplication()
                .getSharedPreferences("qbr_book", 0);
        assertTrue(shared.getBoolean("user_privacy", false));
        for (String key : new String[] {"uuid", "android_id", "device_brand", "device_model", "sys_ver", "reg_time"}) {
            // Each key must be stored as a string; a missing one yields null and the key is the
            // failure message.
            assertNotNull(key, shared.getString(key, null));
        }
    }
}
