/*
 * Part of the phone's stand-in under Robolectric: an Activity shadow whose showDialog runs Android's
 * own code, so a managed dialog is created (its views installed) before onPrepareDialog, is prepared
 * again at each show, and is saved and restored with the activity, as on a device. Robolectric's
 * default shadow does none of these. Named in src/test/resources/robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(AndroidActivity.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface AndroidActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
