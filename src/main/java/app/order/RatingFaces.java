/*
 * Maps a rating to one of the three face scores 1, 3 and 5, and builds the matching face items for
 * a rating bar.
 */
package app.order;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView;

import java.util.ArrayList;
import java.util.List;

public abstract class RatingFaces {

    /**
     * Ratings 0 to 2 give 1, 3 gives 3, and 4 to 5 give 5. Anything else, such as -1 or 6, gives
     * 0, which matches none of the face items built below.
     */
    public static int mapRatingToScore(int rating) {
        switch (rating) {
            case 0:
            case 1:
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
            case 5:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Builds a new list on every call, ordered angry, normal, good. Their scores 1, 3 and 5 are
     * exactly the non-zero outputs of mapRatingToScore.
     */
    public static List getSmileItems() {
        List<ObsavanRatingBarView.RatingItem> ratingItems = new ArrayList<>();
        ratingItems.add(new ObsavanRatingBarView.RatingItem(R.drawable.ic_angry_face, R.color.rating_smiles_red_color, false, null, 1));
        ratingItems.add(new ObsavanRatingBarView.RatingItem(R.drawable.ic_normal_face, R.color.rating_smiles_yellow_color, false, null, 3));
        ratingItems.add(new ObsavanRatingBarView.RatingItem(R.drawable.ic_good_face, R.color.rating_smiles_green_color, false, null, 5));
        return ratingItems;
    }
}
