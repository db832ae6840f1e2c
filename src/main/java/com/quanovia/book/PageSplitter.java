/*
 * Lays out appended text into fixed-size pages by computing an x and y position for every
 * character, with line-breaking rules for full-width Chinese punctuation. Callers append text,
 * then call splitPages, which measures each character with the given paint and repeatedly hands a
 * start offset to fillPage. fillPage places characters line by line, justifies each full line,
 * stops when the page height is reached, and returns the offset where the next page begins. That
 * offset is kept in split, so text appended later is paged by the next splitPages call, and all
 * pages collect in one list read through getPages.
 */
package com.quanovia.book;

import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class PageSplitter {
    /**
     * Layout result for one page: entry i of xc and yc belongs to text.charAt(i), counted from the
     * page's first character, with x the left edge and y the baseline.
     */
    public class PageText {
        public List<Float> xc = new ArrayList<Float>();
        public List<Float> yc = new ArrayList<Float>();
        public CharSequence text;
        public String book, chapter;
        public boolean title;
        public int xpad, ypad;
        public float progress;
    }
    
    private final int width, height, xpad, ypad;
    private final float rspace, pspace;
    private final StringBuilder data = new StringBuilder();
    private final List<PageText> pages = new ArrayList<PageText>();
    private int split;          // offset where the next splitPages call starts
    
    public PageSplitter(int width, int height, int xpad, int ypad, float rs, float ps) {
        this.width = width;
        this.height = height;
        this.xpad = xpad;
        // The top padding is raised to at least twice the side padding, so with xpad 20 a
        // requested ypad of 30 becomes 40.
        this.ypad = Math.max(ypad, 2 * xpad);
        rspace = rs;
        pspace = ps;
    }
    
    public void append(String s) {
        data.append(s);
    }
    
    /**
     * Measures every character once, then cuts pages until all appended text is placed. Only the
     * page starting at offset 0 is marked as title. Pages pile up across calls, each call placing
     * only the text appended since the last one.
     */
    public void splitPages(String book, String chapter, float progress, TextPaint paint) {
        int count = data.length();
        float[] wc = new float[count];
        // Widths cover the whole buffer, not just the unsplit part, because fillPage indexes wc by
        // absolute offset.
        for (int i = 0; i < count; i++) wc[i] = paint.measureText(data, i, i + 1);
        
        int p = split;
        while (p < data.length()) {
            PageText page = new PageText();
            page.book = book;
            page.chapter = chapter;
            page.progress = progress;
            page.title = (p == 0);
            page.xpad = xpad;
            page.ypad = ypad;
            p = fillPage(page, wc, p, paint);
            pages.add(page);
        }
        // After the loop p equals data.length(), so the next call starts at the first newly
        // appended character.
        split = p;
    }
    
    private int fillPage(PageText page, float[] wc, int p, TextPaint paint) {
        float fsize = paint.getTextSize();
        float dy = rspace * fsize;              // normal line space
        float pdy = pspace * fsize;             // between paragraph
        float dx = 2f * fsize;                  // first line indent
        
        int count = data.length();
        float yascent = 0f;
        
        // A non-positive height disables both the top padding and every page-height break, so such
        // a page takes all remaining text.
        if (height > 0) yascent = ypad;
        
        // The first line is indented by two font sizes unless the page starts the text or
        // continues a paragraph mid-line; with fsize 30 and xpad 40 an indented line starts at x
        // 100.
        float xpos = xpad + ((p == 0) ? 0f : dx);
        float ypos = yascent + fsize;
        if (p > 0 && data.charAt(p - 1) != '\n') xpos = xpad;
        
        int pos = p;            // current character
        int q = pos;            // start of line
        
        while (true) {
            if (pos >= count) {
                q = count;
                break;
            }
            if (data.charAt(pos) == '\n') {
                // q is 0 only on the first line of the whole text, which is treated as the title;
                // p is then 0 too, so the page-relative xc indices equal absolute offsets. dj is
                // half the space left on the right: with width 1000, xpad 40 and the line ending
                // at x 400, dj is 280, so the line spans 320 to 680 around the centre 500.
                if (q == 0) {
                    // center the title line
                    float dj = (width - xpos + xpad) / 2f - xpad;
                    for (int i = 0; i < pos; i++) page.xc.set(i, page.xc.get(i) + dj);
                }
                // The newline gets its own position so xc and yc stay aligned with text; the next
                // line is indented and placed pdy lower.
                page.xc.add(xpos);
                page.yc.add(ypos);
                xpos = xpad + dx;
                ypos += pdy;
                q = pos + 1;
                // The newline stays on this page, and the page ends once the next line's baseline
                // would pass the height.
                if ((height > 0) && (ypos + yascent - fsize > height)) break;
            } else {
                float interval = 0.018f * fsize;    // tolerated overflow per character
                // residue is how far this character's right edge would pass the right margin; a
                // negative value means it fits.
                float residue = wc[pos] + xpos + xpad - width;
                int p1 = pos + 1, p2 = pos + 2;
                
                // closing punctuation pair after this character
                boolean rkt = false;
                if (p2 < count) {
                    // A closing pair (sentence end plus closing quote, or closing quote plus comma
                    // or full stop) counts only if adding it overflows. It then triggers when the
                    // overflow exceeds interval times p2 - q, or when the pair ends the paragraph.
                    // With fsize 30 interval is 0.54, so with p2 - q of 10 up to 5.4 pixels are
                    // tolerated.
                    if (residue + wc[p1] + wc[p2] > 0
                        && ((((data.charAt(p1) == '。')
                              || (data.charAt(p1) == '！')
                              || (data.charAt(p1) == '？'))
                             && ((data.charAt(p2) == '”')
                                 || (data.charAt(p2) == '’')))
                            || (((data.charAt(p1) == '”')
                                 || (data.charAt(p1) == '’'))
                                && ((data.charAt(p2) == '，')
                                    || (data.charAt(p2) == '。'))))) {
                        if ((residue + wc[p1] + wc[p2] > interval * (p2 - q))
                            || ((pos + 3 == count) || (data.charAt(pos + 3) == '\n'))) {
                            rkt = true;
                        }
                    }
                }
                // single punctuation mark after this character
                boolean rqu = false;
                if (!rkt && p1 < count) {
                    // Same test for a single closing mark after this character, with the tolerance
                    // counted up to p1.
                    if (residue + wc[p1] > 0
                        && ((data.charAt(p1) == '，')
                            || (data.charAt(p1) == '、')
                            || (data.charAt(p1) == '；')
                            || (data.charAt(p1) == '。')
                            || (data.charAt(p1) == '：')
                            || (data.charAt(p1) == '’')
                            || (data.charAt(p1) == '”')
                            || (data.charAt(p1) == '！')
                            || (data.charAt(p1) == '？')
                            || (data.charAt(p1) == '》'))) {
                        if ((residue + wc[p1] > interval * (p1 - q))
                            || ((p2 == count) || (data.charAt(p2) == '\n'))) {
                            rqu = true;
                        }
                    }
                }
                // opening quote must not end a line
                boolean lqu = false;
                // An opening quote whose next character would overflow is sent to the next line,
                // except right after a full-width colon.
                if (!rkt && !rqu
                    && (pos > 0) && (p1 < count)
                    && (residue + wc[p1] > 0)
                    && (data.charAt(pos - 1) != '：')
                    && ((data.charAt(pos) == '“')
                     || (data.charAt(pos) == '‘'))) {
                    lqu = true;
                }
                // plain overflow
                boolean over = false;
                if (!rkt && !rqu && !lqu && residue > 0) {
                    // A plain overflow within the tolerance is let through, unless the character
                    // ends the paragraph or the text.
                    if ((residue > interval * (pos - q))
                        || ((p1 == count) || (data.charAt(p1) == '\n'))) over = true;
                }
                
                if (rkt || rqu || lqu || over) {
                    boolean wrap;
                    if (rkt) {
                        // For a closing pair, an overflow of at least 0.75 font size wraps this
                        // character to a new line; a smaller one squeezes this character and the
                        // pair onto the current line.
                        if (!(residue + 0.75f * fsize < 0)) {
                            wrap = true;
                        } else {
                            page.xc.add(xpos);
                            page.yc.add(ypos);
                            xpos += wc[pos];
                            pos += 1;
                            page.xc.add(xpos);
                            page.yc.add(ypos);
                            
                            // For a quote followed by a comma or full stop, the second mark is
                            // pinned at the right margin and the line is stretched so the quote's
                            // position lands 1.22 of its width before the margin. Each character
                            // after q moves in proportion to its distance from q, so the line
                            // start stays put.
                            if (data.charAt(pos) == '”' || data.charAt(pos) == '’') {
                                xpos = width - xpad - wc[pos + 1];
                                if (pos > q) {
                                    float dw = width - xpad - 1.22f * wc[pos] - page.xc.get(pos - p);
                                    for (int i = pos; i > q; i--) {
                                        page.xc.set(i - p, page.xc.get(i - p) + (i - q) * dw / (pos - q));
                                    }
                                }
                            } else {
                                xpos += wc[pos];
                            }
                            // pos now points at the pair's last mark, which the shared code below
                            // places at xpos.
                            pos += 1;
                            wrap = false;
                        }
                    } else if (!rqu || !(residue + 0.3f * fsize < 0)) {
                        wrap = true;
                    } else {
                        page.xc.add(xpos);
                        page.yc.add(ypos);
                        xpos += wc[pos];
                        // pos now points at the mark, which the shared code below places on the
                        // same line.
                        pos += 1;
                        wrap = false;
                    }
                    
                    if (wrap) {
                        // justify the finished line and start a new one
                        if (pos > q) {
                            int r = pos - 1;
                            float size = wc[r];
                            char wm = data.charAt(r);
                            if ((wm == '，') || (wm == '、') || (wm == '；')
                                || (wm == '：') || (wm == '。') || (wm == '！')) size *= 0.45f;
                            else if (wm == '？') size *= 0.55f;
                            float dw = width - xpad - size - page.xc.get(pos - p - 1);
                            for (int m = r; m > q; m--) {
                                page.xc.set(m - p, page.xc.get(m - p) + (m - q) * dw / (r - q));
                            }
                        }
                        xpos = xpad;
                        ypos += dy;
                        // The character that caused the wrap is placed below as the first of the
                        // new line.
                        q = pos;
                    } else {
                        int n = pos + 1;
                        // A character that ends the paragraph or text and still overflows is set
                        // flush right, with the same reduced width for punctuation, and the
                        // characters before it are spread to meet it.
                        if (((n < count && data.charAt(n) == '\n') || n == count)
                            && (wc[pos] + xpos + xpad > width)) {
                            float size = wc[pos];
                            char wm = data.charAt(pos);
                            if ((wm == '，') || (wm == '、') || (wm == '；')
                                || (wm == '：') || (wm == '。') || (wm == '！')) size *= 0.45f;
                            else if (wm == '？') size *= 0.55f;
                            if (pos > q) {
                                float dw = width - xpad - size - xpos;
                                for (int m = pos - 1; m > q; m--) {
                                    page.xc.set(m - p, page.xc.get(m - p) + (m - q) * dw / (pos - q));
                                }
                            }
                            xpos = width - xpad - size;
                        }
                    }
                }
                
                page.xc.add(xpos);
                page.yc.add(ypos);
                xpos += wc[pos];
                // On this break q is set to pos, so this character starts the next page even
                // though it already has an entry in xc.
                if ((height > 0) && (ypos + yascent - 0.7f * fsize > height)) {
                    q = pos;
                    break;
                }
            }
            pos += 1;
        }
        
        page.text = data.subSequence(p, q);
        int last = page.text.length() - 1;
        float y = page.yc.get(last);
        // residue is the vertical space left between the last baseline plus the font descent and
        // the bottom padding.
        float residue = height - yascent - paint.getFontMetrics().descent - y;
        // spread the lines vertically over the page
        if ((q < count) || ((height > 0) && (q == count) && (residue < 0))) {
            int num = 0;
            for (int i = last; i >= 0; i--) {
                if (page.yc.get(i) < y) {
                     y = page.yc.get(i);
                     num += 1;
                }
            }
            y = page.yc.get(last);
            int es = 0;
            for (int i = last; i >= 0; i--) {
                float yi = page.yc.get(i);
                if (yi < y) {
                    y = yi;
                    es += 1;
                }
                page.yc.set(i, yi + (num - es) * residue / num);
            }
        }
        
        return q;
    }
    
    /**
     * Returns the field itself, which keeps growing with each splitPages call.
     */
    public List<PageText> getPages() {
        return pages;
    }
}
