/*
 * A layout that hides itself and stops taking clicks whenever its measured height is too short to
 * give each child its minimum slot.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class IndexerLayout  extends LinearLayout {

    public IndexerLayout(Context context,
                         AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public IndexerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexerLayout(Context context) {
        super(context);
    }

    // Hides the indexer when its height cannot fit every child entry
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();

        // Each child needs 13sp of text plus a 2px margin. At a scaledDensity of 2 that is 28px
        // per child, so 20 children need 560px and a 500px height hides the layout.
        float length = spToPx(getContext(), 13);
        float margin = 1 * 2;

        if (getMeasuredHeight() < (length + margin) * count) {
            setVisibility(INVISIBLE);
            setClickable(false);
        } else {
            setVisibility(VISIBLE);
            setClickable(true);
        }
    }

    /**
     * scaledDensity includes the user's font-size setting, so the threshold grows when the text is
     * larger.
     */
    public static float spToPx(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
