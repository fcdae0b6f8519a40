/*
 * Searches a view tree depth-first for the first view of the given type that passes the test,
 * returning null when none does.
 */
package dispatch;

import android.view.View;
import android.view.ViewGroup;

import java.util.function.Predicate;

/** Finds a view of a type in a tree. */
final class Views {
    private Views() {
    }

    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        // A matching group is returned before its children are visited.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                // The first child subtree with a match ends the search.
                if (found != null) return found;
            }
        }
        return null;
    }
}
