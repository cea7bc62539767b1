// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (no registry here serves it): a plain
// ViewGroup that the layout inflater can create from XML; it stacks its children as a FrameLayout does.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
