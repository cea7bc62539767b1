/*
 * Checks the rate prompt at launch, whose state lives in the rating shared preferences under
 * launch_count, first_launch and finished. Each test fakes an install's history and installer,
 * launches and closes the app through StartApp, then finds the prompt among shown dialogs by title
 * and presses its buttons by their text. Rating or declining sets finished and ends the prompt;
 * remind later leaves it to show again; too few launches, or a null installer, means no prompt.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.welbenor.respectradio.StartApp;

@RunWith(RobolectricTestRunner.class)
public class RATINGTest {
    /**
     * Milliseconds in a day as a long, so 15 * DAY is computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, and this is the same preferences file that the asserts below read
     * back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("rating", 0);

    /** A device whose install is older than the prompt's 14 days and has been launched 4 times. */
    private void old_install(String installer) {
        // commit writes synchronously, so the next launch already sees these values.
        prefs.edit().putLong("launch_count", 4).putLong("first_launch", System.currentTimeMillis() - 15 * DAY).commit();
        // Robolectric's package manager lets the test set the installer that Start reads through
        // getInstallerPackageName.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    @Test
    public void rate_opens_the_store_and_ends_the_prompt() throws Exception {
        old_install("com.android.vending");
        StartApp.close(StartApp.launch());
        click(prompt(), "Rate Bognor Radio Respect");

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the app's package name as its id.
        assertEquals("market://details?id=uk.co.welbenor.respectradio", store.getDataString());
        assertTrue(prefs.getBoolean("finished", false));
        assertNull(launch_and_get_prompt());
    }

    @Test
    public void remind_later_shows_again_and_no_thanks_ends_the_prompt() throws Exception {
        old_install("com.amazon.venezia");
        StartApp.close(StartApp.launch());
        // Remind me later closes the dialog without setting finished, so the next launch prompts
        // again.
        click(prompt(), "Remind me later");
        assertFalse(prefs.getBoolean("finished", false));

        click(launch_and_get_prompt(), "No, thanks");
        assertTrue(prefs.getBoolean("finished", false));
        assertNull(launch_and_get_prompt());
    }

    @Test
    public void no_prompt_with_too_few_launches_or_without_a_store() throws Exception {
        // A fresh history with a store installer: one launch takes launch_count from 0 to 1 and
        // shows no prompt.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertNull(launch_and_get_prompt());
        assertEquals(1, prefs.getLong("launch_count", 0));

        // A null installer with a history that otherwise qualifies: no prompt shows and
        // launch_count stays at 4, so launches are not counted.
        old_install(null);
        assertNull(launch_and_get_prompt());
        assertEquals(4, prefs.getLong("launch_count", 0));
    }

    private static Dialog launch_and_get_prompt() throws Exception {
        // Clears dialogs from earlier launches so prompt only sees this launch's dialog.
        ShadowDialog.reset();
        StartApp.close(StartApp.launch());
        return prompt();
    }

    private static Dialog prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ("Please Rate Bognor Radio Respect".equals(String.valueOf(shadowOf(dialog).getTitle())) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        assertNotNull(dialog);
        // The prompt's buttons sit in the first child of the content view, so only that level is
        // searched.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && text.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                // Each button must also close the prompt.
                assertFalse(dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
