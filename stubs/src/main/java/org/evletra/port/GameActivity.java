/*
 * Stand-in for the game screen. The engine that boots the disc is not part of this project and is
 * not rebuilt here; this screen only shows which disc the launcher handed on: the picked disc's
 * name, else the .iso found in the data folder.
 */
package org.evletra.port;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File local = Storage.localIso(this);
        String disc = Storage.prefs(this).getString("iso_name",
                local != null ? local.getName() : "?");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.game_stand_in, disc));
        setContentView(text);
    }
}
