/*
 * Replaces Activity's managed-dialog calls in tests, keeping dialogs per id. The first showDialog
 * creates one through onCreateDialog and runs its onCreate, and later calls reuse it. Every call
 * runs onPrepareDialog with the arguments before showing. removeDialog forgets a dialog, so the
 * next showDialog creates a new one.
 */
package fr.solrivo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host fix: Robolectric's managed dialogs call onCreateDialog(int) and drop the arguments, where
 * Android calls onCreateDialog(int, Bundle), creates the dialog's views, then calls
 * onPrepareDialog(int, Dialog, Bundle) with them.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		try {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// Reflection is used because these Activity callbacks are protected.
				Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
				create.setAccessible(true);
				dialog = (Dialog) create.invoke(activity, id, args);
				// With no dialog for this id, nothing is stored and showDialog reports false.
				if (dialog == null)
					return false;
				Method dispatchOnCreate = Dialog.class.getDeclaredMethod("dispatchOnCreate", Bundle.class);
				dispatchOnCreate.setAccessible(true);
				// Builds the dialog's views now, so onPrepareDialog can find them before show().
				dispatchOnCreate.invoke(dialog, (Bundle) null);
				dialogs.put(id, dialog);
			}
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
			prepare.setAccessible(true);
			prepare.invoke(activity, id, dialog, args);
			dialog.show();
			return true;
		} catch (ReflectiveOperationException e) {
			// Reflection failures, including exceptions thrown inside the callbacks, surface as
			// unchecked errors that fail the test.
			throw new RuntimeException(e);
		}
	}

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected void dismissDialog(int id) {
		// Only for an id already shown; an unknown id has no dialog here.
		dialogs.get(id).dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		// Forgets the dialog without dismissing it.
		dialogs.remove(id);
	}

	@Override
	public Dialog getDialogById(int id) {
		return dialogs.get(id);
	}
}
