// Stand-in for the support library's GridLayout (not served): the framework's GridLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {
    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
