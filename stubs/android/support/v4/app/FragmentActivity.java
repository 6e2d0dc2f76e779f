// Stands in for the Android Support Library's FragmentActivity (not served as a jar): only the
// members called, on the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * The framework hook hands on to the custom one, as in the support library.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The custom object is returned bare, whereas the support library wraps it together with
        // fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
