/*
 * Drives MobileLib's on-screen keyboard on a Timelines activity and checks the
 * onScreenKeyboardOnClosed calls that NativeGame records. Each closed call carries the text and
 * whether it was canceled. open() asks for a dialog titled "Your name" with the text "Ann", from 1
 * to 3 lines, and the accept-return flag. It then takes the newest AlertDialog and its EditText.
 * After a click, the main looper is idled so posted work runs before the calls are read.
 */
package com.tornerix.mobilelib.onscreenkeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.talvevia.timelines.Timelines;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class OnScreenKeyboardTest {

    private AlertDialog dialog;

    @Before
    public void setUp() {
        Harness.reset();
        Robolectric.buildActivity(Timelines.class).setup();
    }

    private EditText open(boolean acceptReturn) {
        // The 1 and 3 become the EditText's min and max lines, as okReportsTheTypedText checks.
        MobileLib.onScreenKeyboard_open("Your name", "Ann", 1, 3, acceptReturn);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void okReportsTheTypedText() {
        EditText text = open(true);
        assertEquals(1, text.getMinLines());
        assertEquals(3, text.getMaxLines());
        // With acceptReturn true the newline stays, so OK reports "Ann\nLee" as not canceled.
        text.append("\nLee");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onScreenKeyboardOnClosed(Ann\nLee, false)"), NativeGame.calls());
    }

    @Test
    public void cancelAndCloseReportTheTextAsCanceled() {
        open(true).append(" Lee");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        open(true);
        MobileLib.onScreenKeyboard_close();
        // No dialog is open by now, so this second close adds no call; the list holds only the
        // cancel and the first close.
        MobileLib.onScreenKeyboard_close();
        assertEquals(Arrays.asList("onScreenKeyboardOnClosed(Ann Lee, true)", "onScreenKeyboardOnClosed(Ann, true)"),
                NativeGame.calls());
    }

    @Test
    public void withoutAcceptReturnReturnEndsTheEntry() {
        // With acceptReturn false, typing the newline ends the entry: the text "Anna" is reported
        // as not canceled, and the newline is dropped.
        open(false).append("a\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onScreenKeyboardOnClosed(Anna, false)"), NativeGame.calls());
    }
}
