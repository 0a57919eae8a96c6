/*
 * Check-box preference whose row lets its text views wrap onto several lines instead of one
 * ellipsized line, and which holds an arbitrary object through setValue and getValue.
 */
package app.api;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WrapTextCheckBoxPreference extends CheckBoxPreference {
    private Object value;

    public WrapTextCheckBoxPreference(Context context) {
        super(context);
    }

    public Object getValue() { return value; }

    /**
     * Walks the view tree depth first, only descending into groups; each leaf TextView loses its
     * single-line and ellipsis settings, and that includes the check box itself, since CheckBox
     * extends TextView.
     */
    protected void wrapTextViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                wrapTextViews(child);
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        }
    }

    public void setValue(Object value) { this.value = value; }

    @Override
    protected void onBindView(View view) {
        // Runs after super, so the title and summary text bound there are the ones made to wrap.
        super.onBindView(view);
        wrapTextViews(view);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }
}
