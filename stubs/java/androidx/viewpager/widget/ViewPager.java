// Stand-in for androidx.viewpager.widget.ViewPager (AndroidX ViewPager library): shows the
// adapter's current page, keeps one page on each side of it, follows a horizontal drag and settles
// on the page the drag or fling ends nearest to, reporting to its OnPageChangeListeners.
package androidx.viewpager.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the current page and its neighbours in items, and routes every page change (adapter data,
 * setCurrentItem, end of a drag) through setCurrentItemInternal and scrollToItem. Unlike the
 * library, it ignores padding, page margins and page width factors, and draws no edge effects.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> items = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private int curItem;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean firstLayout = true;
    private ValueAnimator settle;
    private VelocityTracker velocityTracker;
    private float initialX, initialY, lastX;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledPagingTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    /**
     * The library accepts a null adapter, unregisters the previous adapter's observer and destroys
     * its pages. This stub does none of these, so null throws here and a replaced adapter still
     * triggers dataSetChanged.
     */
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return curItem;
    }

    /** Scrolls smoothly once the pager has been laid out, and jumps before that. */
    public void setCurrentItem(int item) {
        setCurrentItem(item, !firstLayout);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        // With no adapter set, this throws here, whereas the library simply returns.
        if (adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (!always && item == curItem && !items.isEmpty()) {
            return;
        }
        boolean selected = item != curItem;
        curItem = item;
        populate();
        if (selected) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
        scrollToItem(smoothScroll);
    }

    private void scrollToItem(boolean smoothScroll) {
        stopSettling();
        int destX = curItem * getWidth();
        if (smoothScroll && getWidth() > 0 && getScrollX() != destX) {
            setScrollState(SCROLL_STATE_SETTLING);
            settle = ValueAnimator.ofInt(getScrollX(), destX);
            // The library's settle duration grows with distance and fling speed, up to 600 ms.
            // Here it is always 200 ms.
            settle.setDuration(200);
            settle.addUpdateListener(animation -> {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
                pageScrolled(getScrollX());
            });
            settle.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    settle = null;
                    setScrollState(SCROLL_STATE_IDLE);
                }
            });
            settle.start();
        } else {
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void stopSettling() {
        if (settle != null) {
            settle.removeAllListeners();
            settle.cancel();
            settle = null;
        }
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private void pageScrolled(int scrollX) {
        int width = getWidth();
        if (width == 0) {
            return;
        }
        int position = scrollX / width;
        int offsetPixels = scrollX - position * width;
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
        }
    }

    /** Keeps the current page and its two neighbours instantiated and drops every other page. */
    private void populate() {
        int count = adapter.getCount();
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (Math.abs(ii.position - curItem) > 1 || ii.position >= count) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = Math.max(0, curItem - 1); pos <= Math.min(count - 1, curItem + 1); pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
        requestLayout();
    }

    private void dataSetChanged() {
        int count = adapter.getCount();
        int newCurItem = curItem;
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
                if (ii.position == curItem) {
                    newCurItem = Math.max(0, Math.min(curItem, count - 1));
                }
            } else {
                if (ii.position == curItem) {
                    newCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        setCurrentItemInternal(newCurItem, false, true);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The library subtracts the pager's padding from the size it gives each page. Here pages
        // get the full measured size.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    /** Page n sits at n widths from the left; the scroll offset picks the one shown. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                child.layout(ii.position * width, 0, (ii.position + 1) * width, b - t);
            }
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollTo(curItem * width, 0);
        }
        firstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (action == MotionEvent.ACTION_MOVE && !dragging) {
            // The library also leaves the gesture to a child that can scroll horizontally, and
            // stops trying to drag once a move passes the slop vertically. This stub does neither.
            startDragIfPastSlop(ev);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter.getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPastSlop(ev);
                }
                if (dragging) {
                    int width = getWidth();
                    int min = Math.max(0, curItem - 1) * width;
                    int max = Math.min(adapter.getCount() - 1, curItem + 1) * width;
                    float x = ev.getX();
                    int scrollX = (int) Math.max(min, Math.min(max, getScrollX() + lastX - x));
                    lastX = x;
                    scrollTo(scrollX, 0);
                    pageScrolled(scrollX);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    setCurrentItemInternal(targetPage(velocity, (int) (initialX - ev.getX())), true, true);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setCurrentItemInternal(curItem, true, true);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        initialX = lastX = ev.getX();
        initialY = ev.getY();
        // A touch on a settling pager catches the page where it is.
        dragging = scrollState == SCROLL_STATE_SETTLING;
        if (dragging) {
            stopSettling();
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    private void startDragIfPastSlop(MotionEvent ev) {
        float dx = ev.getX() - initialX;
        float dy = ev.getY() - initialY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) * 0.5f > Math.abs(dy)) {
            dragging = true;
            lastX = initialX + (dx > 0 ? touchSlop : -touchSlop);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    /** A fling goes on in its direction; a slow drag settles on the page mostly on screen. */
    private int targetPage(float velocity, int deltaX) {
        int width = getWidth();
        int page = getScrollX() / width;
        float offset = (float) (getScrollX() - page * width) / width;
        // The library requires a minimum velocity of about 400 dp/s and a minimum distance of
        // about 25 dp for a fling. This stub uses the platform's minimum fling velocity and paging
        // touch slop instead.
        if (Math.abs(velocity) > minFlingVelocity && Math.abs(deltaX) > touchSlop) {
            return velocity > 0 ? page : page + 1;
        }
        return (int) (page + offset + (page >= curItem ? 0.4f : 0.6f));
    }
}
