/*
 * Exercises three account screens under Robolectric, with Ann signed in before each test. Each
 * test first adds account items to the server as JSON, then opens the screen, then checks the
 * result. Checks go either through view-tree walks (hasText, shownList, firstText, click) or
 * through the app's own state, such as the news cache read by read or the adapter items read by
 * shows. The achievement tests cover both tabs and the paging of the achieved list. The poll test
 * checks that choosing an answer enables sending and that the sent answer carries the chosen
 * variant's code. hasText is package-visible and is also used by the agreements test.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem;
import com.zenrenix.obsavan.ui.achievement.AchievementActivity;
import com.zenrenix.obsavan.ui.achievement.adapters.AchievementListAdapter;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.ui.polls.PollsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.achievement.UiAchievement;
import app.news.NewsManager;
import app.vtm.selection.VtmCityManager;
import server.ServerStandIn;
import start.Host;

/** Job 27: news (an item opened and kept read), achievements (available and achieved tabs), a poll answered and sent. */
@RunWith(RobolectricTestRunner.class)
public class NewsAchievementsPollsTest {
    @Rule
    public final Account account = new Account();
    private final ServerStandIn server = account.server;

    @Before
    public void setUp() throws Exception {
        Account.signIn(server, "Ann");
    }

    @Test
    public void aNewsItemOpenedStaysRead() throws Exception {
        // A single news item, so the list is expected to hold exactly one row.
        server.addAccountItem("news", "{\"id\": 7, \"version\": 1, \"header\": \"Fares down\", \"body\": \"<p>Ten percent off</p>\","
                + " \"create_time\": \"20261201120000\", \"is_action\": \"false\"}");
        NewsActivity activity = Account.open(Account.fromMenu(R.id.nav_item_news), NewsActivity.class);
        RecyclerView list = activity.findViewById(R.id.news_list).findViewById(R.id.news_item_recycler);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Fares down", ((TextView) row.findViewById(R.id.news_item_title)).getText().toString());
        // The unread mark is visible before the item is opened. The check at the end expects it
        // hidden.
        assertTrue(row.findViewById(R.id.news_item_unread).isShown());
        Host.save(activity, new File("target/screens/account/news.png"));

        row.findViewById(R.id.news_item_clickable_0).performClick();
        // Running the main looper for one second lets work the click posted, including delayed
        // tasks within that second, run before the cache is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cached news is looked up by the selected key from VtmCityManager, so read must get
        // this same key.
        String vtm = VtmCityManager.getInstance().getSelectedVtmKey();
        // Until the item is stored, get(0) on an empty cache throws. read turns that into
        // IllegalStateException rather than returning false.
        assertTrue(Host.idleUntil(() -> read(vtm)));
        // The check uses the row view taken before the click.
        assertFalse(row.findViewById(R.id.news_item_unread).isShown());
    }

    @Test
    public void achievementsShowOnTheirTabs() throws Exception {
        // Item 1 is not completed (3 of 10 points) and item 2 is completed (1 of 1), so each tab
        // should show one of them.
        server.addAccountItem("achievements", "{\"id\": 1, \"achievement_type_id\": 1, \"description\": \"Ten trips\", \"max_points\": 10,"
                + " \"points\": 3, \"completed\": false, \"prize_description\": \"100 bonuses\"}");
        server.addAccountItem("achievements", "{\"id\": 2, \"achievement_type_id\": 2, \"description\": \"First trip\", \"max_points\": 1,"
                + " \"points\": 1, \"completed\": true, \"datetime\": \"20261201120000\"}");
        AchievementActivity activity = Robolectric.buildActivity(AchievementActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.new_achievement_list_tabs);
        // The available tab shows first, so "Ten trips" must appear before any tab is selected.
        assertTrue(Host.idleUntil(() -> hasText(activity.findViewById(R.id.content_container), "Ten trips")));
        assertEquals("Available", tabText(tabs.getTabAt(0)));
        assertEquals("Achieved", tabText(tabs.getTabAt(1)));
        Host.save(activity, new File("target/screens/account/achievements.png"));
        // Selecting the second tab must bring up the completed "First trip".
        tabs.getTabAt(1).select();
        assertTrue(Host.idleUntil(() -> hasText(activity.findViewById(R.id.content_container), "First trip")));
    }

    @Test
    public void theAchievedTabsNextPageGoesOnPastTheFirst() throws Exception {
        // Adds 25 completed items whose datetime differs only in the day, written with %02d, so i
        // = 3 gives day 03.
        for (int i = 1; i <= 25; i++) {
            server.addAccountItem("achievements", "{\"id\": " + i + ", \"achievement_type_id\": " + i + ", \"description\": \"Trip " + i
                    + "\", \"max_points\": 1, \"points\": 1, \"completed\": true, \"datetime\": \"" + String.format("202612%02d120000", i) + "\"}");
        }
        AchievementActivity activity = Robolectric.buildActivity(AchievementActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.new_achievement_list_tabs)).getTabAt(1).select();
        // Trip 25 is expected on the first page. With 25 items and pages of 20, five items are
        // left for the second page, and the test expects Trip 1 among them.
        assertTrue(Host.idleUntil(() -> hasText(activity.findViewById(R.id.content_container), "Trip 25")));
        // The user scrolls the achieved list to its end, which asks for the next page of 20.
        RecyclerView list = shownList(activity.findViewById(R.id.content_container));
        // Scrolling by far more than any list height moves to the list's end.
        list.scrollBy(0, 100_000);
        // shows compares descriptions exactly and reads the adapter's items, not child views. That
        // matters because hasText would already match "Trip 1" inside "Trip 10" to "Trip 19", and
        // because a row need not be laid out to count.
        assertTrue(Host.idleUntil(() -> shows(list, "Trip 1")));
    }

    /** The achievement list the user sees. */
    private static RecyclerView shownList(View view) {
        // Requiring isShown picks the visible list when more than one view carries this id.
        if (view instanceof RecyclerView && view.getId() == R.id.achievements_recycler && view.isShown()) return (RecyclerView) view;
        // Searches depth first in child order and returns the first match. null means no shown
        // list was found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the list holds an achievement with that description. */
    private static boolean shows(RecyclerView list, String description) {
        // The adapter is cast to AchievementListAdapter. A null item list counts as not shown.
        List<UiAchievement> items = ((AchievementListAdapter) list.getAdapter()).getItems();
        return items != null && items.stream().anyMatch(a -> description.equals(a.getDescription()));
    }

    @Test
    public void aPollIsAnsweredAndSent() throws Exception {
        // Two variants with codes 1 and 2. Choosing "Good" should send code 1.
        server.addAccountItem("polls", "{\"poll_id\": 5, \"client_id\": 1, \"message\": \"How was your trip?\", \"is_required\": false,"
                + " \"variants\": [{\"code\": 1, \"text\": \"Good\"}, {\"code\": 2, \"text\": \"Bad\"}]}");
        PollsActivity activity = Robolectric.buildActivity(PollsActivity.class).setup().get();
        TextView header = activity.findViewById(R.id.polls_header);
        // The header text is compared exactly, once the poll has loaded into the screen.
        assertTrue(Host.idleUntil(() -> "How was your trip?".equals(header.getText().toString())));
        View send = activity.findViewById(R.id.poll_action);
        RecyclerView questions = activity.findViewById(R.id.poll_recycler);
        assertTrue(Host.idleUntil(() -> hasText(questions, "Good")));
        // The row is found by its shown text and clicked through click.
        click(questions, "Good");
        // Once an answer is chosen, the send action must be enabled.
        assertTrue(send.isEnabled());
        Host.save(activity, new File("target/screens/account/poll.png"));
        send.performClick();
        assertTrue(Host.idleUntil(() -> server.accountItemsSeen("poll_answers").size() == 1));
        // A result_code of 1 is the code of the "Good" variant chosen above.
        assertEquals(1, server.accountItemsSeen("poll_answers").get(0).getAsJsonObject().get("result_code").getAsInt());
    }

    /** Whether the stored news item is marked read. */
    private static boolean read(String vtm) {
        try {
            // Any failure here is rethrown unchecked, including the lookup itself or get(0) on an
            // empty list, so read declares no checked exception.
            List<?> kept = NewsManager.getInstance().getCachedNews(vtm);
            // Only the first cached item is checked, which is the single item this test added.
            return ((NewsItem) kept.get(0)).isWasRead();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tabText(TabLayout.Tab tab) {
        // A tab with no text of its own is read from its custom view through firstText.
        return tab.getText() != null ? tab.getText().toString() : firstText(tab.getCustomView());
    }

    private static String firstText(View view) {
        // A TextView returns its text even when empty. Inside a group, null and empty results are
        // skipped and the next child is tried, and the search ends in null if nothing is found.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = firstText(((ViewGroup) view).getChildAt(i));
                if (t != null && !t.isEmpty()) return t;
            }
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        // Only shown TextViews count, and the test is containment, not equality: "Trip 1" also
        // matches "Trip 10".
        if (view instanceof TextView && view.isShown()) return ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Clicks the list row that shows the text. */
    private static void click(RecyclerView list, String text) {
        // Only rows currently laid out as children are searched. The first row whose shown text
        // contains the target is clicked, and nothing is clicked if no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                View row = list.getChildAt(i);
                // performClick returns false when the row has no click listener. The click then
                // goes to the first descendant that has one.
                if (!row.performClick()) clickFirstClickable(row);
                return;
            }
        }
    }

    private static boolean clickFirstClickable(View view) {
        // Searches depth first: a view with listeners is clicked and the result is returned.
        // Otherwise the children are tried in order until one click returns true.
        if (view.hasOnClickListeners()) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickFirstClickable(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
