/*
 * Launches MainActivity as the launcher would and prints what a person would see: the content
 * view's class, the shown dialog's title, message and buttons or "No dialog.", then every activity
 * it started.
 */
package com.solsalix.bundle.lolasfruity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Android's part of the start: the launcher starts MainActivity, and what a person would see is
 * printed. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher)
				.setup().windowFocusChanged(true).get();
		// Lets posted startup work, such as showing the dialog, run before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("Content: " + content.getChildAt(0).getClass().getName());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was created but is no longer showing is reported as no dialog.
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("No dialog.");
		} else {
			System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
			System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
			System.out.println("Buttons: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
					+ " | " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		}
		Intent started;
		// Each call takes the next started intent off the queue, so the loop prints all of them in
		// order until it returns null.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("Started: " + started);
		}
	}
}
