// Stand-in for androidx.viewbinding.ViewBinding (no registry here serves it): only what the project calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
