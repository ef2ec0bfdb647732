package org.evletra.port;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher in its host, Robolectric, as the system would at launch, and
 * prints what the screen shows, then the dialog on top. Run: mvn -q test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        Ui.setUp();
        LauncherActivity launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.idle(1000);
        print(launcher.getWindow().getDecorView(), false);
        if (Ui.dialog() != null) {
            System.out.println("[dialog] " + shadowOf(Ui.dialog()).getTitle() + ": "
                    + Ui.message());
        }
    }

    /** Each text in screen order; in the panel, a chosen segment's label is marked. */
    private static void print(View view, boolean panel) {
        panel |= view.getId() == R.id.panel;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText() + (panel && Ui.chosen(view,
                    ((TextView) view).getText().toString()) ? "  [chosen]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), panel);
            }
        }
    }
}
