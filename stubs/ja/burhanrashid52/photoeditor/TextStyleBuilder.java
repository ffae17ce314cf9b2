// Replacement for PhotoEditor's TextStyleBuilder (the served 3.0.2 does not fit the app's calls): the style of added text.
package ja.burhanrashid52.photoeditor;

import android.widget.TextView;

public class TextStyleBuilder {
    private Integer color;

    public void withTextColor(int color) {
        this.color = color;
    }

    void applyStyle(TextView view) {
        if (color != null) view.setTextColor(color);
    }
}
