/*
 * Logs in through Session first, so the settings header has a current user to show, then builds
 * the Setting activity directly. The test reads each box's starting state, checks the header
 * texts, taps every box once, and checks that the stored preferences change only once Done is
 * tapped, after which the screen finishes.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The earlier settings screen: four check boxes that Done saves. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void doneSavesTheFourCheckBoxes() {
        Session.logInToDashboard();
        Setting screen = Robolectric.buildActivity(Setting.class, new Intent(Session.app(), Setting.class)).setup().get();
        MyPreferences prefs = new MyPreferences(Session.app());
        // Order matters: the shown array and the four checks after Done follow it: list order,
        // last use, the mobile-data box, twenty-four hour.
        int[] boxes = {R.id.listOrderCheckBox, R.id.lastUseCheckBox, R.id.allowThreeGCheckBox, R.id.allowTwentyfourCheckBox};
        boolean[] shown = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            shown[i] = ((CheckBox) screen.findViewById(boxes[i])).isChecked();
        }
        // As stored: mobile data restricted, the rest off.
        assertEquals("[false, false, true, false]", java.util.Arrays.toString(shown));
        assertEquals("Current User : " + Session.USER, ((TextView) screen.findViewById(R.id.email_id_txt)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.versiontxt)).getText().toString().startsWith("Version "));

        // One click flips each box, so after the loop the boxes read [true, true, false, true],
        // the opposite of the starting states.
        for (int box : boxes) {
            screen.findViewById(box).performClick();
        }
        // Nothing is saved before Done.
        assertTrue(prefs.getRESTRICT_MOBILEDATA());
        // Done writes all four boxes at once; the third box, now cleared, lifts the mobile-data
        // restriction.
        screen.findViewById(R.id.done_button).performClick();

        assertTrue(prefs.getLIST_ORDER());
        assertTrue(prefs.getLAST_USE());
        assertFalse(prefs.getRESTRICT_MOBILEDATA());
        assertTrue(prefs.getTWENTYFOUR_HOUR());
        assertTrue(screen.isFinishing());
    }
}
