/*
 * Shows a dialog with one text field and reports its text back through MobileLib once the dialog
 * closes. open builds the field and dialog on the UI thread and can turn Return into an OK through
 * a filter. Buttons, back and close all lead into finish, which treats m_Dialog as the only sign
 * of an open entry. Every path that touches the dialog runs on the UI thread, so the two fields
 * are read and written only there.
 */
package com.tornerix.mobilelib.onscreenkeyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.WindowManager;
import android.widget.EditText;

import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;

/**
 * A text entry in a dialog over the game. Its end is reported once per open through
 * MobileLib.onScreenKeyboardOnClosed: OK with canceled false, Cancel, Back or close() with
 * canceled true.
 */
public class OnScreenKeyboard extends MobileLibService {
	private AlertDialog m_Dialog = null;
	private EditText m_Text = null;

	@Override
	public String getServiceType() {
		return "OnScreenKeyboard";
	}

	/**
	 * Opens the entry on the UI thread, between minLines and maxLines lines high. With acceptReturn
	 * Return adds a new line; without it Return ends the entry as OK does. An entry still open is
	 * closed as cancelled first.
	 */
	public void open(final String title, final String defaultString, final int minLines, final int maxLines,
			final boolean acceptReturn) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish(true);

				m_Text = new EditText(activity);
				// The multi-line flag lets the keyboard offer Return, so the filter below gets to
				// see the new line.
				m_Text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				m_Text.setText(defaultString);
				// The cursor starts at the end of the default text.
				m_Text.setSelection(m_Text.getText().length());
				m_Text.setMinLines(minLines);
				m_Text.setMaxLines(maxLines);
				if (!acceptReturn) {
					// A typed new line is dropped and ends the entry instead.
					m_Text.setFilters(new InputFilter[] { new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							String typed = source.subSequence(start, end).toString();
							// Returning null keeps the input as typed.
							if (typed.indexOf('\n') < 0)
								return null;
							// finish is posted instead of called here, so it runs after the field
							// has taken the filtered text. Example: pasting ab followed by a new
							// line inserts ab, then the entry ends as OK with ab included.
							m_Text.post(new Runnable() {
								@Override
								public void run() {
									finish(false);
								}
							});
							return typed.replace("\n", "");
						}
					} });
				}

				m_Dialog = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setView(m_Text)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish(false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish(true);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Back and tapping outside cancel the dialog. The dismiss in
								// finish does not call this listener, so the entry never reports
								// twice.
								finish(true);
							}
						})
						.create();
				m_Dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				m_Dialog.show();
			}
		});
	}

	/**
	 * Closes an open entry as cancelled.
	 */
	public void close() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish(true);
			}
		});
	}

	// Reports and closes the open entry; does nothing when none is open, so each open reports once.
	private void finish(boolean canceled) {
		if (m_Dialog == null)
			return;
		AlertDialog dialog = m_Dialog;
		// The field is cleared before dismissing, so any callback that runs from dismiss finds no
		// open entry.
		m_Dialog = null;
		String text = m_Text.getText().toString();
		dialog.dismiss();
		MobileLib.onScreenKeyboardOnClosed(text, canceled);
	}
}
