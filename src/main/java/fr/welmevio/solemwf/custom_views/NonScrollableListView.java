/*
 * A plain list that measures every row and takes their total height, leaving scrolling to an
 * enclosing container.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollableListView extends ListView {
    public NonScrollableListView(Context context) {
        super(context);
    }

    public NonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measures the full content height so the list never scrolls by itself
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same oversized AT_MOST spec used by the expandable variant lets all rows be
        // measured.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        // Writing the measured height into the layout params fixes the height the parent sees on
        // later layout passes.
        params.height = getMeasuredHeight();
    }
}
