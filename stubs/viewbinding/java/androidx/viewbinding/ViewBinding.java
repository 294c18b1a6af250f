// Stand-in for AndroidX view binding's ViewBinding type (androidx.databinding:viewbinding is not on
// the registries this build reaches). Only what the app calls: a binding hands out its root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    View getRoot();
}
