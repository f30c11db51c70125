/*
 * Show/hide password toggle: swaps the field between the two input types and flips the button
 * label to match.
 */
package tv.dramerel.player;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class Screens$6 implements View.OnClickListener {
    final Screens this$0;

    final EditText val$pass;
    final Button val$shown;

    Screens$6(Screens screens, EditText pass, Button shown) {
        this$0 = screens;
        val$pass = pass;
        val$shown = shown;
    }

    @Override
    public void onClick(View view) {
        // 524433: visible password text, 524417: masked password text (both without suggestions)
        boolean visible = val$pass.getInputType() == 524433;
        // Changing the input type can move the cursor, so the selection end is saved first and
        // restored, clamped to 0 through the text length.
        int end = val$pass.getSelectionEnd();
        val$pass.setInputType(visible ? 524417 : 524433);
        // The typeface is reset because a password input type can switch the field to a monospace
        // font.
        val$pass.setTypeface(Typeface.DEFAULT);
        val$pass.setSelection(Math.max(0, Math.min(end, val$pass.length())));
        val$shown.setText(visible ? "Show password" : "Hide password");
    }
}
