/*
 * Starts the app the way the launcher does. It asks the package manager for the package's launch
 * intent, loads the activity class that intent names and builds it. It then checks that the result
 * is the dashboard, with a logo image, an Upgrade link and six labelled cards.
 */
package com.quadevio.kerja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, from the launcher intent of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensDashboard() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quadevio.kerja");
        assertNotNull(launch);
        // The class name comes from the manifest at run time, so the cast can't be checked, which
        // is why the warning is suppressed.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        assertTrue(activity instanceof DashboardActivity);
        ImageView logo = activity.findViewById(R.id.imageViewLogo);
        assertNotNull(logo.getDrawable());
        assertEquals("Upgrade", ((TextView) activity.findViewById(R.id.upgradelink)).getText().toString());
        // cards and words are matched by index: each card's first child must be a TextView showing
        // the word at the same position.
        int[] cards = {R.id.cardviewDoorIn, R.id.cardviewapply, R.id.cardviewScan,
                R.id.cardviewloginkerja, R.id.cardviewEmCall, R.id.cardviewshare};
        String[] words = {"My Details", "My WishList", "Scan", "MyMatch", "WhatsApp", "Share"};
        for (int i = 0; i < cards.length; i++) {
            CardView card = activity.findViewById(cards[i]);
            assertEquals(words[i], ((TextView) ((ViewGroup) card).getChildAt(0)).getText().toString());
        }
    }
}
