/*
 * Stand-in for the badge view library (q.rorbin:badgeview, not served here): only the members the
 * app calls. It shows itself in the top right corner of its target and holds the number it is given;
 * at 0 it is hidden.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class QBadgeView extends TextView {

    public QBadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0xE5, 0x39, 0x35));
        setTextSize(11);
        setPadding(8, 0, 8, 0);
        setVisibility(GONE);
    }

    public QBadgeView bindTarget(View target) {
        ViewGroup container = target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return this;
    }

    public QBadgeView setBadgeNumber(int number) {
        setText(String.valueOf(number));
        setVisibility(number == 0 ? GONE : VISIBLE);
        return this;
    }
}
