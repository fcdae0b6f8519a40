package icons;

import android.content.Context;
import android.graphics.Color;

/** Map icon of a flag: a plain red circle. */
public class FlagIconView extends LabelIconView {

    public FlagIconView(Context context) {
        super(context, Color.rgb(229, 57, 53));
    }
}
