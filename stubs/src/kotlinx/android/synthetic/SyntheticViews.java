// Stands in for the kotlin-android-extensions synthetic accessors (compiler plugin no longer supported):
// the lookups behind the hand-written properties in kotlinx.android.synthetic.main.*.
package kotlinx.android.synthetic;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.Fragment;

/** Unannotated, so Kotlin sees platform types (T!) as it did with the plugin. */
@SuppressWarnings("unchecked")
public final class SyntheticViews {
    private SyntheticViews() {}
    public static <T extends View> T find(Activity a, int id) { return (T) a.findViewById(id); }
    public static <T extends View> T find(Fragment f, int id) { View v = f.getView(); return v == null ? null : (T) v.findViewById(id); }
    public static <T extends View> T find(View v, int id) { return (T) v.findViewById(id); }
}
