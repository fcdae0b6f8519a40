/*
 * Holds a proposed-address state and turns it into the icon's fill colour only when showAlert
 * runs, so setState alone changes nothing on screen.
 */
package icons;

import android.content.Context;
import android.graphics.Color;

import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;

/** Map icon of a proposed address, coloured by its state: new, confirmed, rejected or unknown. */
public class NewAddressIconView extends LabelIconView {

    private NewAddress.NewAddressState state;

    public NewAddressIconView(Context context) {
        super(context, Color.GRAY);
    }

    public void setState(NewAddress.NewAddressState state) {
        this.state = state;
    }

    /**
     * Any state other than the three named ones, null included, keeps the grey fill; the label is
     * cleared, so the icon stays a bare circle.
     */
    public void showAlert() {
        int color = Color.GRAY;
        if (state == NewAddress.NewAddressState.NEW) {
            color = Color.rgb(30, 136, 229);
        } else if (state == NewAddress.NewAddressState.CONFIRMED) {
            color = Color.rgb(46, 125, 50);
        } else if (state == NewAddress.NewAddressState.REJECTED) {
            color = Color.rgb(229, 57, 53);
        }
        setLabel(null, color);
    }
}
