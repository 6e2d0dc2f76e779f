/*
 * Shadow that sends showDialog(int, Bundle) and removeDialog back to Activity's own code, so
 * managed dialogs are created, prepared, removed and restored as on a device.
 */
package com.jalrora.eminemluckyyou;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps its own dialog map: removeDialog leaves the dialog up,
 * onPrepareDialog runs only when a dialog is created, and nothing survives recreation. The
 * app relies on the framework's managed dialogs, so these calls go to the real Activity.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the Activity instance this shadow is attached to.
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    /**
     * direct = true invokes Activity's real method and skips this shadow; without it these
     * overrides would call themselves.
     */
    @ForType(value = Activity.class, direct = true)
    interface Real {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }
}
