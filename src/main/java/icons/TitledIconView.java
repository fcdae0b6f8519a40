package icons;

import android.content.Context;
import android.graphics.Color;

/** Map icon with a title; green when active (inside the district), grey otherwise. */
public class TitledIconView extends LabelIconView {

    private String title;
    private boolean active;

    public TitledIconView(Context context) {
        super(context, Color.GRAY);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void showAlert() {
        setLabel(title, active ? Color.rgb(46, 125, 50) : Color.rgb(117, 117, 117));
    }
}
