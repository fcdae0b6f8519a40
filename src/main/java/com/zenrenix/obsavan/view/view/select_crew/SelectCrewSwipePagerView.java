/*
 * Shows one page per crew in a clickable ViewPager through AvailableCrewPagerAdapter, and tracks
 * the selected crew and its index. setItems replaces the list, keeps the previous selection if it
 * is found again, clamps the index to the new list and moves the pager there. Swipes update the
 * selection through onPageSelected while the view is visible, and then notify a SwipeListener.
 * crews, selectedItem and currentPosition are shared state that both paths keep in step.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.view.view.ClickableViewPager;

import app.ui.AvailableCrewPagerAdapter;
import app.ui.base.BaseCustomView;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.List;

public class SelectCrewSwipePagerView extends BaseCustomView implements ViewPager.OnPageChangeListener
{
    public ClickableViewPager pager;
    public AvailableCrewPagerAdapter adapter;
    /**
     * Null until setItems is called; may also be set to null or empty by it.
     */
    public List<CrewInfo> crews;
    public CrewInfo selectedItem;
    public int originalHeight;
    /**
     * Index into crews. It becomes -1 after setItems receives an empty list, because it is clamped
     * to size - 1.
     */
    public int currentPosition;
    public SwipeListener listener;


    public SelectCrewSwipePagerView(@NonNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);
        findViews();
        setupAdapter();
    }

    private void setupAdapter()
    {
        // The adapter gets a new CompositeDisposable; this view keeps no reference to it.
        adapter = new AvailableCrewPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), new CompositeDisposable());

        if (pager != null)
        {
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(this);
        }
    }

    private void findViews()
    {
        pager = findViewById(R.id.crews_pager);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            pager.setOverScrollMode(ViewPager.OVER_SCROLL_ALWAYS);
        else
            pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
    }

    @Override
    public void showAlert()
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(final int position)
    {
        // Page changes while the view is not visible are ignored, leaving both the selection and
        // the index unchanged.
        if (getVisibility() == View.VISIBLE)
        {
            if (crews != null && !crews.isEmpty())
            {
                selectedItem = crews.get(position);
            }
            if (listener != null)
            {
                listener.onPageChanged();
            }

            // The index is updated after the listener runs, so a listener reading currentPosition
            // still sees the previous page.
            currentPosition = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    public void refresh()
    {
        if (adapter != null)
        {
            adapter.releaseFragments();
        }
    }

    public void setOnViewPagerClickListener(final ClickableViewPager.OnPageClickListener listener)
    {
        if (pager != null)
        {
            pager.setOnViewPagerClickListener(listener);
        }
    }

    public void setListener(final SwipeListener listener)
    {
        this.listener = listener;
    }

    public void setItems(final List<CrewInfo> crews)
    {
        this.crews = crews;

        // An existing selection survives reloads while it is still in the list. Only when nothing
        // is selected does the first crew become selected.
        if (selectedItem == null && crews != null && !crews.isEmpty())
        {
            selectedItem = crews.get(0);
        }

        if (adapter != null)
        {
            // Old fragments are cleared and the adapter is set on the pager again, so the pager
            // rebuilds its pages from the new items.
            adapter.clearFragments();
            adapter.setItems(crews);
            if (pager != null)
            {
                pager.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
            if (this.crews != null) {
                setSelectedPosition(selectedItem);
                // Example: the old index is 3 and the previous crew is missing from a new 2-item
                // list, so min(3, 1) = 1 and the crew at index 1 becomes selected. If the crew is
                // found at index 2, setSelectedPosition has already set 2 and the clamp leaves it
                // unchanged.
                currentPosition = Math.min(currentPosition, this.crews.size() - 1);
                if (pager != null)
                {
                    pager.setCurrentItem(currentPosition);
                }
                // Skips the lookup when an empty list has pushed the index to -1.
                if (currentPosition >= 0)
                {
                    selectedItem = this.crews.get(currentPosition);
                }
            }
        }
    }

    /**
     * Matches with equals, skips null entries and stops at the first match. With no match or a
     * null crew, the pager and currentPosition stay as they were.
     */
    private void setSelectedPosition(final CrewInfo crew)
    {
        if (crews != null && !crews.isEmpty() && crew != null)
        {
            for (int idx = 0, size = crews.size(); idx < size; idx++)
            {
                final CrewInfo item = crews.get(idx);
                if (item != null && item.equals(crew))
                {
                    if (pager != null)
                    {
                        pager.setCurrentItem(idx);
                    }
                    currentPosition = idx;
                    return;
                }
            }
        }
    }

    /**
     * Stored for callers only; nothing in this class reads it.
     */
    public int getOriginalHeight()
    {
        return originalHeight;
    }

    public void setOriginalHeight(final int originalHeight)
    {
        this.originalHeight = originalHeight;
    }

    public CrewInfo getSelectedItem()
    {
        return selectedItem;
    }

    /**
     * If the crew is not in the list, the stored item changes while the position does not, so the
     * two can disagree.
     */
    public void setSelectedItem(final CrewInfo selectedItem)
    {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    public interface SwipeListener
    {
        void onPageChanged();
    }
}
