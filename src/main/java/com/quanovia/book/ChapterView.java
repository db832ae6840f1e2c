/*
 * Draws a PageSplitter.PageText whose glyph positions are already laid out, instead of using
 * TextView's own text rendering. In body mode every character is drawn at its xc/yc position. In
 * header mode the chapter and book names go at the left corners and the clock and progress at the
 * right ones. setPageText and setTypefaceSizeScale must run before the first draw at nonzero
 * width, because onDraw reads pageText and the stored sizes unchecked.
 */
package com.quanovia.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChapterView extends TextView {

    public ChapterView(Context context) {
        super(context);
    }

    public ChapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChapterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChapterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setHeader(boolean header)
    {
        this.header = header;
    }

    public void setPageText(PageSplitter.PageText page)
    {
        this.pageText = page;
    }

    /**
     * Does not call super, so TextView's own text color is unchanged; the value is used only by
     * onDraw.
     */
    @Override
    public void setTextColor(int color)
    {
        this.textColor = color;
    }

    /**
     * Converts textSize to pixels through xdpi/160: 18 at 320 xdpi is 36 px, and scale 1.5 makes
     * sizeScale 54. redraw compares typefaces by reference with default_cn.
     */
    public void setTypefaceSizeScale(Typeface typeface, int textSize, float textScale)
    {
        this.typeface = typeface;
        this.textSize = textSize * getResources().getDisplayMetrics().xdpi / 160;
        this.textScale = textScale;
        this.sizeScale = this.textSize * this.textScale;
        this.redraw = (typeface != Options.default_cn);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing before layout has given the view a width.
        if(getWidth() == 0)
            return;
        int paddingX = pageText.xpad;
        int paddingY = pageText.ypad;
        int w = getWidth();
        int h = getHeight();
        Paint paint = getPaint();
        paint.setTypeface(typeface);
        paint.setTextSize(sizeScale);
        paint.setColor(textColor);
        int color = paint.getColor();

        // xc and yc must hold at least one entry per character of text; a title page draws bold
        // until its first newline.
        if(!header) {
            boolean title = pageText.title;
            if(title)
                paint.setFakeBoldText(true);
            CharSequence text = pageText.text;
            List<Float> xc = pageText.xc;
            List<Float> yc = pageText.yc;
            int n = text.length();
            for(int k = 0; k < n; ++k) {
                char c = text.charAt(k);
                if(c == '\n') {
                    if(title) {
                        paint.setFakeBoldText(false);
                        title = false;
                    }
                    continue;
                }
                if(redraw && (c == '“' || c == '”' || c == '‘' || c == '’' || c == '·'))
                    continue;
                canvas.drawText(text, k, k + 1, xc.get(k), yc.get(k), paint);
            }
            paint.setFakeBoldText(false);
            // quotes and middle dots are drawn with the default Chinese typeface
            if(redraw) {
                paint.setTypeface(Options.default_cn);
                // The punctuation pass uses the unscaled textSize and a 1.1 horizontal stretch, so
                // these marks keep their size whatever textScale is.
                paint.setTextSize(textSize);
                paint.setTextScaleX(1.1f);
                for (int k = 0; k < n; ++k) {
                    char c = text.charAt(k);
                    if (c == '“' || c == '”' || c == '‘' || c == '’' || c == '·')
                        canvas.drawText(text, k, k + 1, xc.get(k), yc.get(k), paint);
                }
                // getPaint returns the view's own Paint, so typeface and stretch are restored for
                // later draws.
                paint.setTypeface(typeface);
                paint.setTextScaleX(1.0f);
            }
        } else {
            float savedSize = paint.getTextSize();
            float textSizeSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    12, getResources().getDisplayMetrics());
            paint.setTextSize(textSizeSmall);
            // Spacing of 1/textScale - 1 em counteracts the scale; with textScale 1.25 it is -0.2.
            paint.setLetterSpacing(1.0f / textScale - 1.0f);
            String text = pageText.chapter;
            float x = paddingX * 1.05f;
            float y = paddingY - textSizeSmall * 0.85f;
            canvas.drawText(text, x, y, paint);
            String book = pageText.book;
            // Chapter name sits above the top padding and book name below the bottom padding; the
            // right-hand texts are right-aligned by subtracting their measured width.
            y = h - paddingY + textSizeSmall * 1.55f;
            canvas.drawText(book, x, y, paint);

            paint.setTypeface(Options.default_en);
            paint.setLetterSpacing(-0.025f);
            x = w - paddingX;
            text = new SimpleDateFormat("HH:mm").format(new Date());
            x -= paint.measureText(text);
            y = paddingY - textSizeSmall * 0.85f;
            canvas.drawText(text, x, y, paint);
            // progress is a fraction, so 0.1234 prints as "12.34%".
            text = String.format("%.2f%%", pageText.progress * 100);
            x = w - paddingX;
            x -= paint.measureText(text);
            y = h - paddingY + textSizeSmall * 1.55f;
            canvas.drawText(text, x, y, paint);

            paint.setTextSize(savedSize);
            paint.setColor(color);
        }
    }

    private float textScale;
    private float sizeScale;
    private float textSize;
    private Typeface typeface;
    private PageSplitter.PageText pageText;
    private boolean redraw;

    private int textColor;
    private boolean header;
}
