package icons;

import android.content.Context;
import android.graphics.Color;

/** Map icon of a shifted pin position: a plain blue-grey circle. */
public class ShiftIconView extends LabelIconView {

    public ShiftIconView(Context context) {
        super(context, Color.rgb(96, 125, 139));
    }
}
