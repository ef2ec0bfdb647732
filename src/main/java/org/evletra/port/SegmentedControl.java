/*
 * A horizontal row of equal-width, tappable cells, each with a bold label and an optional small
 * note underneath, where at most one cell is highlighted at a time. Three parallel arrays hold,
 * per index, the cell, its label and its note. setChosen only repaints the cells. A tap also plays
 * a pop animation and reports the index and the tapped cell to the Listener. The control starts
 * with nothing chosen.
 */
package org.evletra.port;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SegmentedControl extends LinearLayout {
    /**
     * Indexed the same as the labels array, one cell each.
     */
    private final LinearLayout[] options;
    private final TextView[] names;
    /**
     * Entries stay null for cells that got no note, so setChosen must null-check before
     * recoloring.
     */
    private final TextView[] notes;
    /**
     * -1 means no cell is highlighted; no cell ever has that index.
     */
    private int chosen = -1;

    interface Listener { void onChosen(int index, View anchor); }

    SegmentedControl(Context ctx, String[] labels, String[] notes, Listener listener) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.bg_segment_track);
        int pad = dp(4);
        setPadding(pad, pad, pad, pad);
        options = new LinearLayout[labels.length];
        names = new TextView[labels.length];
        // Inside this constructor a bare notes is the parameter, which may be null, while
        // this.notes is the field array that is always allocated.
        this.notes = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // Cells with a note use 4dp of vertical padding instead of 6dp, which keeps two-line
            // cells from growing much taller than one-line cells.
            boolean noted = notes != null && notes[i] != null;
            cell.setPadding(dp(6), dp(noted ? 4 : 6), dp(6), dp(noted ? 4 : 6));
            TextView name = new TextView(ctx);
            name.setText(labels[i]);
            name.setGravity(Gravity.CENTER);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setSingleLine(true);
            cell.addView(name);
            names[i] = name;
            if (noted) {
                TextView note = new TextView(ctx);
                note.setText(notes[i]);
                note.setGravity(Gravity.CENTER);
                note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                note.setSingleLine(true);
                cell.addView(note);
                this.notes[i] = note;
            }
            cell.setOnClickListener(v -> {
                // Tapping the cell that is already chosen does nothing: no animation and no
                // callback.
                if (chosen == index) return;
                setChosen(index);
                // Shrinks the cell to 70%, then after 70ms springs it back to full size over
                // 280ms, with the overshoot making it briefly exceed full size.
                v.setScaleX(0.7f);
                v.setScaleY(0.7f);
                v.animate().scaleX(1f).scaleY(1f)
                        .setStartDelay(70).setDuration(280)
                        .setInterpolator(new OvershootInterpolator(2.4f))
                        .start();
                listener.onChosen(index, v);
            });
            options[i] = cell;
            // Width 0 with weight 1 splits the track equally, so each cell of a three-label
            // control gets one third of the width.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setChosen(-1);
    }

    /**
     * Does not call the Listener, so code can restore a saved choice without triggering a
     * reaction; an index outside the range, such as -1, clears every highlight.
     */
    void setChosen(int index) {
        chosen = index;
        for (int i = 0; i < options.length; i++) {
            boolean on = i == index;
            options[i].setBackgroundResource(on ? R.drawable.bg_segment_on : 0);
            names[i].setTextColor(on ? 0xFFF4E7C9 : 0xFF4A3420);
            if (notes[i] != null) notes[i].setTextColor(on ? 0xDDF4E7C9 : 0xFF7A5A34);
        }
    }

    private int dp(int v) {
        // Density 2.75 turns 4dp into 11px after rounding.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
