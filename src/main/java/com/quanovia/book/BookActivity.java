/*
 * Shows one book in one of two reading modes: a paged mode, where a ViewPager shows pages split
 * from a window of three chapters, and a scrolling mode, where BookWeb fills a ScrollView.
 * onCreate loads the book list and the chosen book, restores its chapter and position, builds both
 * views, and then shows only the view that options.getTurn() selects. In paged mode, prevChapter,
 * currChapter and nextChapter form a sliding window, and pager positions run through the previous
 * chapter's pages, then the current chapter's, then the next chapter's. A Handler takes numbered
 * messages from Options, BookWeb and this class to change chapter, toggle panels, switch mode,
 * re-split text, scroll and fetch more chapters. onHome and onSaveInstanceState write the chapter
 * and position back through BookList and shared preferences.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class BookActivity extends FragmentActivity
{
    /**
     * Real display size in pixels, taken before any system bar is subtracted; PageSplitter and the
     * central tap area both use it.
     */
    private int width;
    private int height;
    /**
     * xpad is 12dp of side padding and ypad is the status bar height; both feed the page splitter
     * and the scroll view margins.
     */
    private int xpad;
    private int ypad;
    /**
     * Row and paragraph spacing copied from Options; they must be refreshed before re-splitting,
     * because getChapter reads these fields rather than Options.
     */
    private float rspace;
    private float pspace;

    /**
     * Set while the chapter window shifts and the pager jumps; the touch listener consumes every
     * event while it is true.
     */
    private boolean disabled;
    /**
     * Set after a chapter download succeeds, so the next onList reloads the contents HTML instead
     * of only updating it.
     */
    private boolean updated;

    private BookList bookList;
    private Book book;
    private Options options;
    private BookOnline online;

    /**
     * Keeps a second download from starting while the previous callback has not yet returned.
     */
    private boolean download;
    private BookWeb bookWeb;
    private ScrollView scrollView;

    private ViewPager pagesView;
    private PageAdapter adapter;
    /**
     * Index of the middle chapter of the window; updateChapters compares new indexes against it to
     * decide whether to shift or rebuild.
     */
    private int currChapterIndex;
    private List<PageSplitter.PageText> prevChapter;
    private List<PageSplitter.PageText> currChapter;
    private List<PageSplitter.PageText> nextChapter;
    private TextPaint textPaint;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adaptWindow(getWindow());
        setContentView(R.layout.book_activity);

        // book
        bookList = BookList.getInstance();
        bookList.loadBooks(this);
        bookList.setBook(getIntent().getIntExtra("book_index", 0));
        book = Book.getInstance();
        book.loadBook(this, bookList.getBookFile());
        book.loadAssetList(this, bookList.getBookName());
        book.setChapter(bookList.getBookChapter());
        book.setChapterScroll(bookList.getBookScroll());
        online = new BookOnline(this);

        // book
        download = false;
        disabled = false;
        updated = false;

        // option
        options = new Options(this, handler);
        // Must run before both view setups, because the scroll margins and the page splitting read
        // width, height, xpad, ypad and the spacing values.
        setSizePadSpace();

        // content
        setScrollView();
        setPagesView();

        // event
        findViewById(R.id.chapter_scroll).setOnTouchListener(onTouchListener);
        findViewById(R.id.pages).setOnTouchListener(onTouchListener);

        // turn
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            findViewById(R.id.pages).setVisibility(View.VISIBLE);
            findViewById(R.id.chapter).setVisibility(View.INVISIBLE);
            // In paged mode the saved scroll is a pager position, as onHome stores it. Example:
            // with 10 previous pages and 20 current ones, only positions 10 to 29 are kept, and a
            // saved 35 falls back to 10.
            int current = book.getChapterScroll();
            int currChapterSize = currChapter.size();
            if (current < prevChapter.size() || current >= prevChapter.size() + currChapterSize) {
                current = prevChapter.size(); // default go to first page of current chapter
            }
            pagesView.setCurrentItem(current);
        } else {
            findViewById(R.id.pages).setVisibility(View.INVISIBLE);
            findViewById(R.id.chapter).setVisibility(View.VISIBLE);
            // Scrolling mode uses only the first PageText of a split made with height 0 and passes
            // the saved pixel offset with it.
            List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
            bookWeb.updateChapter(pages.get(0), book.getChapterScroll());
        }
    }

    @Override
    public Resources getResources()
    {
        // Rounds xdpi to the nearest multiple of 40 and derives density from it. Example: xdpi 420
        // gives (int)(10.5 + 0.5) * 40 = 440 dpi and a density of 2.75.
        Resources resources = super.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dpi = (int)(metrics.xdpi / 40.0f + 0.5) * 40;
        metrics.densityDpi = dpi;
        metrics.density = metrics.scaledDensity = dpi / 160.f;
        return resources;
    }

    /**
     * Called before setContentView. From Lollipop the app draws behind a transparent status bar
     * with a stable fullscreen layout, and from P it may also lay out into short-edge display
     * cutouts.
     */
    private void adaptWindow(Window window)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again each time the window regains focus.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide the nav bar and status bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setSizePadSpace()
    {
        Point point = new Point();
        // getRealSize includes the areas covered by system bars, which suits the fullscreen layout
        // that hideSystemUI sets.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        width = point.x;
        height = point.y;
        // The status bar height is read from the platform dimension resource with that name.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        ypad = getResources().getDimensionPixelSize(id);
        xpad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        rspace = options.getRowSpacing();
        pspace = options.getParaSpacing();
    }

    private void setScrollView()
    {
        bookWeb = new BookWeb(this, book, options, handler);
        scrollView = findViewById(R.id.chapter_scroll);
        // The vertical margin is the larger of 2.6 times xpad and the status bar height. Example:
        // xpad 33px and a 66px status bar give max(66, 85) = 85px at both top and bottom.
        int margin = (int)(xpad * 2.6);
        margin = Math.max(ypad, margin);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParam.setMargins(0, margin, 0, margin);
        scrollView.setLayoutParams(layoutParam);

        // The same view class draws the header and the body; setHeader tells each instance which
        // role it has.
        ChapterView header = findViewById(R.id.chapter_header);
        header.setHeader(true);
        ChapterView chapter = findViewById(R.id.chapter_view);
        chapter.setHeader(false);
    }

    private void setPagesView()
    {
        // The paint must exist before updateChapters, because every paged split measures its text
        // with it.
        textPaint = new TextPaint();
        textPaint.setTypeface(Options.default_cn);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getTextSize(), getResources().getDisplayMetrics()));

        // init page data
        currChapterIndex = book.getChapterIndex();
        updateChapters(currChapterIndex);
        adapter = new PageAdapter(getSupportFragmentManager(), prevChapter, currChapter, nextChapter, options);
        pagesView = findViewById(R.id.pages);
        pagesView.setAdapter(adapter);
        // Opens on the first page of the current chapter, which sits right after the previous
        // chapter's pages.
        pagesView.setCurrentItem(prevChapter.size());
        pagesView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int position;

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Chapter boundaries are checked only once the swipe settles, using the last
                // position that onPageSelected stored.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    return;
                }
                int prevChapterSize = prevChapter.size();
                int currChapterSize = currChapter.size();
                int chapterNumber = book.getChapterNumber();
                // Position prev+curr is the first page of the next chapter. Example: with 10 and
                // 20 pages, landing on 30 shifts the window forward; the old current chapter
                // becomes prev, and the pager jumps to 20, the same page at its new index.
                if (position == (prevChapterSize + currChapterSize) && currChapterIndex + 1 < chapterNumber) { // forward
                    disabled = true;
                    updateChapters(currChapterIndex + 1);
                    // Only nextChapter is newly split after a forward shift; the other two lists
                    // are reused.
                    adapter.updateData(true, nextChapter);
                    pagesView.setCurrentItem(prevChapter.size(), false);
                    disabled = false;
                } else if (position == prevChapterSize - 1 && currChapterIndex > 0) { // backward
                    disabled = true;
                    updateChapters(currChapterIndex - 1);
                    adapter.updateData(false, prevChapter);
                    pagesView.setCurrentItem(prevChapter.size() + currChapter.size() - 1, false);
                    disabled = false;
                }
                // Sent after every settled swipe, so the download check runs as the reader moves
                // toward the end.
                handler.sendEmptyMessage(297); // check if should download next chapter
            }

            @Override
            public void onPageSelected(int i) {
                position = i;
            }
        });
    }

    /**
     * book.setChapter runs first, so the Book and currChapterIndex agree even when nothing is
     * re-split.
     */
    private void updateChapters(int index)
    {
        book.setChapter(index);
        // A move of one chapter reuses two lists and splits only one. Any other move, the first
        // call, or a null currChapter splits all three. The same index changes nothing.
        if (currChapter != null && currChapterIndex + 1 >= index && currChapterIndex - 1 <= index) {
            if (currChapterIndex < index) { // prev <- curr <- next
                currChapterIndex = index;
                prevChapter = currChapter;
                currChapter = nextChapter;
                // Example: moving from 5 to 6 makes prev the old 5 and curr the old 6, and splits
                // 7. At either end of the book, getChapter returns an empty list for the missing
                // neighbour.
                nextChapter = getChapter(true, index + 1);
            } else if (currChapterIndex > index) { // prev -> curr -> next
                currChapterIndex = index;
                nextChapter = currChapter;
                currChapter = prevChapter;
                prevChapter = getChapter(true, index - 1);
            }
        } else { // curr*
            currChapterIndex = index;
            prevChapter = getChapter(true, index - 1);
            currChapter = getChapter(true, index);
            nextChapter = getChapter(true, index + 1);
        }
    }

    /**
     * turnPage selects a split into screen-sized pages with progress values for the pager;
     * otherwise it splits with height 0 for the scrolling view.
     */
    private List<PageSplitter.PageText> getChapter(boolean turnPage, int index)
    {
        // Every split requests a download check, so jumps and re-splits also trigger it.
        handler.sendEmptyMessage(297); // check if should download next chapter

        int size = book.getChapterNumber();
        // An index out of range gives an empty list and not an exception; the window relies on
        // this at the first and last chapter.
        if (index < 0 || index >= size) return new ArrayList<>();
        if (turnPage) {
            PageSplitter splitter = new PageSplitter(width, height, xpad, ypad, rspace, pspace);
            Book.Chapter chapter = book.getChapterContent(this, index);
            // The title and each paragraph end with a newline, so the splitter sees them as
            // separate lines.
            splitter.append(chapter.title + "\n");
            for (int i = 0; i < chapter.content.size(); ++i) {
                splitter.append(chapter.content.get(i) + "\n");
            }
            splitter.splitPages(book.getBookName(), chapter.title, (float) index / size, textPaint);
            List<PageSplitter.PageText> pages = splitter.getPages();
            int n = pages.size();
            for (int i = 0; i < n; ++i) {
                // Spreads this chapter's 1/size share of progress across its pages after the
                // chapter base index/size. Example: size 10 and n 4 add 0.025, 0.05, 0.075 and
                // 0.1.
                pages.get(i).progress += (i + 1.0f) / (size * n);
            }
            return pages;
        } else {
            PageSplitter splitter = new PageSplitter(width, 0, xpad, ypad, rspace, pspace);
            Book.Chapter chapter = book.getChapterContent(this, index);
            splitter.append(chapter.title + "\n");
            for (int i = 0; i < chapter.content.size(); ++i) {
                splitter.append(chapter.content.get(i) + "\n");
            }
            // The scrolling view gets a single progress value at the chapter's end, (index + 1) /
            // size.
            splitter.splitPages(book.getBookName(), chapter.title, (float) (index + 1) / size, textPaint);
            return splitter.getPages();
        }
    }

    /**
     * Tells a tap from a drag, so only a tap with no movement toggles the options panel.
     */
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        private final int RELEASED = 0;
        private final int TOUCHED = 1;
        private final int DRAGGING = 2;
        private final int UNDEFINED = 3;
        private int state = RELEASED;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Consuming events while disabled keeps the pager from acting on a touch during a
            // chapter shift.
            if (disabled) return true;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN: {
                    // A second down without an up in between, or any move, up or other action out
                    // of sequence, marks the gesture UNDEFINED until the next up resets it.
                    state = (state == RELEASED) ? TOUCHED : UNDEFINED;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The first move of a valid touch hides every panel, so dragging always reads
                    // the page with nothing over it.
                    if (state != TOUCHED && state != DRAGGING) {
                        state = UNDEFINED;
                        break;
                    }
                    View options = findViewById(R.id.options);
                    if (options.getVisibility() == View.VISIBLE) {
                        options.setVisibility(View.INVISIBLE);
                    }
                    View main = findViewById(R.id.content);
                    if (main.getVisibility() == View.VISIBLE) {
                        main.setVisibility(View.INVISIBLE);
                    }
                    View family = findViewById(R.id.family);
                    if (family.getVisibility() == View.VISIBLE) {
                        family.setVisibility(View.INVISIBLE);
                    }
                    state = DRAGGING;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Only an up that is still TOUCHED counts as a tap.
                    if (state == TOUCHED) {
                        View options = findViewById(R.id.options);
                        if (options.getVisibility() == View.VISIBLE) {
                            options.setVisibility(View.INVISIBLE);
                        } else {
                            // Opens options only for a tap in the central area. Example: on
                            // 1080x2400 that is x 108 to 972 and y 480 to 1920, while taps near
                            // the edges are left to the pager.
                            Rect rect = new Rect(width / 10, 2 * height / 10, 9 * width / 10, 8 * height / 10);
                            if (rect.contains((int) event.getX(), (int) event.getY())) {
                                options.setVisibility(View.VISIBLE);
                            }
                        }
                        View main = findViewById(R.id.content);
                        // A tap that closes the contents or font panel also closes options, so one
                        // tap never opens options while closing another panel.
                        if (main.getVisibility() == View.VISIBLE) {
                            main.setVisibility(View.INVISIBLE);
                            options.setVisibility(View.INVISIBLE);
                        }
                        View family = findViewById(R.id.family);
                        if (family.getVisibility() == View.VISIBLE) {
                            family.setVisibility(View.INVISIBLE);
                            options.setVisibility(View.INVISIBLE);
                        }
                    }
                    state = RELEASED;
                    break;
                }
                // Any other action, such as a cancel or a second pointer, ends the gesture as
                // UNDEFINED.
                default: {
                    state = UNDEFINED;
                    break;
                }
            }
            // Returning false lets the ScrollView or ViewPager still receive the event and scroll.
            return false;
        }
    };

    /**
     * A field initializer, so the Handler is built on the thread that constructs the activity.
     * Options and BookWeb get this same instance and post the coded messages to it.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 291) { // 291 flip
                // In paged mode arg1 is the target chapter and the whole window is rebuilt.
                // Scrolling mode reads the Book's chapter and records that chapter with a scroll
                // offset of 0.
                if (options.getTurn() == Options.Turn.TURN_PAGE) {
                    disabled = true;
                    updateChapters(msg.arg1);
                    adapter.updateData(prevChapter, currChapter, nextChapter);
                    pagesView.setCurrentItem(prevChapter.size(), false);
                    disabled = false;
                } else {
                    List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
                    bookWeb.updateChapter(pages.get(0), 0);
                    bookList.setBookChapter(book.getChapterIndex());
                    bookList.setBookScroll(0);
                }
                findViewById(R.id.content).setVisibility(View.INVISIBLE);
            } else if (msg.what == 292) { // 292 options
                View options = findViewById(R.id.options);
                if (options.getVisibility() == View.VISIBLE) {
                    options.setVisibility(View.INVISIBLE);
                } else if (msg.arg1 == 1) {
                    options.setVisibility(View.VISIBLE);
                }
                View main = findViewById(R.id.content);
                if (main.getVisibility() == View.VISIBLE) {
                    main.setVisibility(View.INVISIBLE);
                    options.setVisibility(View.INVISIBLE);
                }
                View family = findViewById(R.id.family);
                if (family.getVisibility() == View.VISIBLE) {
                    family.setVisibility(View.INVISIBLE);
                    options.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == 293) { // 293 turn
                if (options.getTurn() == Options.Turn.TURN_PAGE) {
                    // size or spacing may have changed in scroll mode, so all three are split again
                    currChapter = null;
                    updateChapters(book.getChapterIndex());
                    adapter.updateData(prevChapter, currChapter, nextChapter);
                    pagesView.setCurrentItem(prevChapter.size(), false);
                    pagesView.setVisibility(View.VISIBLE);
                    findViewById(R.id.chapter).setVisibility(View.INVISIBLE);
                } else {
                    List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
                    bookWeb.updateChapter(pages.get(0), 0);
                    pagesView.setVisibility(View.INVISIBLE);
                    findViewById(R.id.chapter).setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 294) { // 294 family
                findViewById(R.id.family).setVisibility(View.INVISIBLE);
                // arg1 is handed to Options as the font family. In paged mode all three chapters
                // are split again, but the pager position is left where it is.
                options.setFamily(msg.arg1);
                if (options.getTurn() == Options.Turn.TURN_PAGE) {
                    prevChapter = getChapter(true, currChapterIndex - 1);
                    currChapter = getChapter(true, currChapterIndex);
                    nextChapter = getChapter(true, currChapterIndex + 1);
                    adapter.updateData(prevChapter, currChapter, nextChapter);
                } else {
                    List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
                    bookWeb.updateChapter(pages.get(0), -1);
                }
            } else if (msg.what == 295) { // 295 scroll
                if (options.getTurn() == Options.Turn.TURN_WEB) {
                    // after the chapter's layout, or the offset is clamped to a height of 0
                    int y = msg.arg1;
                    scrollView.post(() -> scrollView.setScrollY(y));
                }
            } else if (msg.what == 296) { // 296 update
                int chapterNumber = book.getChapterNumber();
                // Only the last two chapters can be affected by a download. When the current
                // chapter is last, it is split again; when it is second to last, the next chapter
                // is.
                if (options.getTurn() == Options.Turn.TURN_PAGE && currChapterIndex < chapterNumber && currChapterIndex + 2 >= chapterNumber) {
                    if (currChapterIndex + 1 == chapterNumber) { // update current chapter
                        currChapter = getChapter(true, currChapterIndex);
                    } else if (currChapterIndex + 2 == chapterNumber) { // update next chapter
                        nextChapter = getChapter(true, currChapterIndex + 1);
                    }
                    adapter.updateData(prevChapter, currChapter, nextChapter);
                }
            } else if (msg.what == 297) { // 297 download
                saveNextChapter();
            } else if (msg.what == 298) { // 298 error
                // Shows an error toast through the common helper.
                Utils.showToast((Activity) getContext(), "读取页面失败");
            }
        }
    };

    /**
     * Saves the options and the reading position, then marks "home" under "activity" in the
     * qbr_book preferences before closing. commit writes them synchronously, before finish.
     */
    public void onHome(View view)
    {
        options.saveOptions();
        bookList.setBookChapter(book.getChapterIndex());
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            // The saved position is a pager index in paged mode and a pixel offset in scrolling
            // mode; onCreate reads it back in the same mode.
            bookList.setBookScroll(pagesView.getCurrentItem());
        } else {
            bookList.setBookScroll(scrollView.getScrollY());
        }
        bookList.saveBooks(this);
        SharedPreferences settings = getSharedPreferences("qbr_book", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("activity", "home");
        editor.commit();
        finish();
    }

    public void onList(View view)
    {
        // After a download the contents HTML is reloaded once; otherwise only an update is asked
        // for.
        if (updated) {
            updated = false;
            bookWeb.reloadContentHTML();
        } else {
            bookWeb.updateContentHTML();
        }
        findViewById(R.id.options).setVisibility(View.INVISIBLE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    public void onLast(View view)
    {
        // Book.prevChapter returns false at the first chapter, and then nothing changes.
        if (!book.prevChapter()) return;
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            disabled = true;
            updateChapters(currChapterIndex - 1);
            adapter.updateData(false, prevChapter);
            // Lands on the first page of the new current chapter, not its last page as a backward
            // swipe does.
            pagesView.setCurrentItem(prevChapter.size(), false);
            disabled = false;
        } else {
            List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
            bookWeb.updateChapter(pages.get(0), 0);
        }
        findViewById(R.id.options).setVisibility(View.INVISIBLE);
    }

    public void onNext(View view)
    {
        // Book.nextChapter returns false at the last chapter, and then nothing changes.
        if (!book.nextChapter()) return;
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            disabled = true;
            updateChapters(currChapterIndex + 1);
            adapter.updateData(true, nextChapter);
            pagesView.setCurrentItem(prevChapter.size(), false);
            disabled = false;
        } else {
            List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
            bookWeb.updateChapter(pages.get(0), 0);
        }
        findViewById(R.id.options).setVisibility(View.INVISIBLE);
    }

    public void onChapter(int index)
    {
        // todo: support web mode
        disabled = true;
        // Rebuilds the window around any chapter index and jumps to its first page; only the pager
        // is changed.
        updateChapters(index);
        adapter.updateData(prevChapter, currChapter, nextChapter);
        pagesView.setCurrentItem(prevChapter.size(), false);
        disabled = false;
    }

    public void onColor(View view)
    {
        options.onColor(view);
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            // Textures change only the pager's pages; the scrolling view gets new colors only
            // through onColor.
            adapter.updateColors();
        } else {
            bookWeb.updateColors();
        }
    }

    public void onTexture(View view)
    {
        options.onTexture(view);
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            adapter.updateColors();
        }
    }

    public void onTurn(View view)
    {
        options.onTurn(view);
    }

    public void onSpacing(View view)
    {
        options.onSpacing(view);
        // The spacing fields are copied before re-splitting, because getChapter reads them.
        rspace = options.getRowSpacing();
        pspace = options.getParaSpacing();
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            prevChapter = getChapter(true, currChapterIndex - 1);
            currChapter = getChapter(true, currChapterIndex);
            nextChapter = getChapter(true, currChapterIndex + 1);
            adapter.updateData(prevChapter, currChapter, nextChapter);
            // Jumps back to the first page of the current chapter, because the old position no
            // longer matches the new page count.
            pagesView.setCurrentItem(prevChapter.size(), false);
        } else {
            List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
            bookWeb.updateChapter(pages.get(0), 0);
        }
    }

    public void onSize(View view)
    {
        // Options.onSize returns false when the size did not change, and nothing is re-split then.
        if (!options.onSize(view)) return;
        // The paint size is updated before splitting, so the new pages are measured at the new
        // size.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getTextSize(), getResources().getDisplayMetrics()));
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            prevChapter = getChapter(true, currChapterIndex - 1);
            currChapter = getChapter(true, currChapterIndex);
            nextChapter = getChapter(true, currChapterIndex + 1);
            adapter.updateData(prevChapter, currChapter, nextChapter);
            pagesView.setCurrentItem(prevChapter.size(), false);
        } else {
            List<PageSplitter.PageText> pages = getChapter(false, book.getChapterIndex());
            bookWeb.updateChapter(pages.get(0), 0);
        }
    }

    public void onFamily(View view)
    {
        bookWeb.updateFamilyHTML();
        findViewById(R.id.options).setVisibility(View.INVISIBLE);
        findViewById(R.id.family).setVisibility(View.VISIBLE);
    }

    private void saveNextChapter()
    {
        if (download) return;
        // A fetch starts only within 12 chapters of the end and when the last chapter's URL starts
        // with http. Example: with 100 chapters, index 88 proceeds because 100 < 100 is false,
        // while index 87 stops because 99 < 100.
        if (book.getChapterIndex() + 12 < book.getChapterNumber() || !book.getLastUrl().startsWith("http")) return;
        download = true;
        online.saveNextChapter(book.getFileName(), state -> {
            if (state == BookCallback.State.NETWORK_ERR) {
                // The network error toast appears only when the reader is within two chapters of
                // the end; the callback may run off the UI thread, so the toast is posted to it.
                if (book.getChapterIndex() + 2 >= book.getChapterNumber()) runOnUiThread(() -> {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.toast_custom, null);
                    TextView text = layout.findViewById(R.id.message);
                    text.setText("无网络连接，读取下一章失败");
                    Toast toast = new Toast(getContext());
                    toast.setGravity(Gravity.CENTER, 0, -10);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                });
            } else if (state == BookCallback.State.OK) {
                if (!updated) {
                    updated = true;
                }
                // Chapter refresh goes through message 296, so the window changes on the handler's
                // thread.
                handler.sendEmptyMessage(296);
            }
            // Reset after any callback state, so later checks can fetch again.
            download = false;
        });
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d("BOOK_DEBUG", "onRestart");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Lifecycle.onStart(this);
        Log.d("BOOK_DEBUG", "onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Lifecycle.onStop(this);
        Log.d("BOOK_DEBUG", "onStop");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the same values as onHome, but marks "book" and the book_index so the same book
        // can be reopened, then closes the activity.
        super.onSaveInstanceState(outState);
        Log.d("BOOK_DEBUG", "onSaveInstanceState");
        options.saveOptions();
        bookList.setBookChapter(book.getChapterIndex());
        if (options.getTurn() == Options.Turn.TURN_PAGE) {
            bookList.setBookScroll(pagesView.getCurrentItem());
        } else {
            bookList.setBookScroll(scrollView.getScrollY());
        }
        bookList.saveBooks(this);
        SharedPreferences settings = getSharedPreferences("qbr_book", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("activity", "book");
        editor.putInt("book_index", bookList.index());
        editor.commit();
        finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("BOOK_DEBUG", "onRestoreInstanceState");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("BOOK_DEBUG", "onDestroy");
    }

    /**
     * Gives the anonymous listener, handler and callbacks the activity as their Context.
     */
    private Context getContext() { return this;}
}
