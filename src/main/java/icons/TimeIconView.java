package icons;

import android.content.Context;
import android.graphics.Color;

import com.zenrenix.obsavan.R;

/** Map icon with the order's duration in minutes, shown once showAlert applies it. */
public class TimeIconView extends LabelIconView {

    private static final int COLOR = Color.rgb(33, 33, 33);

    private int durationMinutes;

    public TimeIconView(Context context) {
        super(context, COLOR);
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void showAlert() {
        setLabel(getContext().getString(R.string.map_icon_minutes_format, durationMinutes), COLOR);
    }
}
