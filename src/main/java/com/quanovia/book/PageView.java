/*
 * Draws one laid-out page character by character at the positions stored in a
 * PageSplitter.PageText, then adds the chapter and clock in the top margin and the book name and
 * reading progress in the bottom margin. setPageText and setTypefaceSizeScale must be called
 * before a draw with nonzero width, since onDraw reads the page text and the stored sizes without
 * checks. When the body typeface is not Options.default_cn, curly quotes and the middle dot are
 * skipped in the main pass and drawn afterwards in that default typeface.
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

public class PageView extends TextView {
    private PageSplitter.PageText pageText;
    
    public PageView(Context context) {
        super(context);
    }
    
    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    private Typeface typeface;
    
    public void setPageText(PageSplitter.PageText t) { pageText = t; }
    private int textColor;
    @Override
    public void setTextColor(int color) { textColor = color; }
    private float textSize, sizeScale, textScale;
    private boolean redraw;
    
    /**
     * size is in dp; body text is drawn at its pixel value times scale, while the redrawn quote
     * marks use the unscaled pixel size.
     */
    public void setTypefaceSizeScale(Typeface tf, int size, float scale) {
        typeface = tf;
        textSize = TypedValue.applyDimension(
            TypedValue
            .COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        textScale = scale;
        sizeScale = textSize * textScale;
        redraw = (tf != Options.default_cn);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0) // view may not be measured yet
            return;
        int xpad = pageText.xpad, ypad = pageText.ypad;
        int width = getWidth(), height = getHeight();
        
        // The shared paint is set up fresh on every draw because the end of this method leaves the
        // info-text typeface and letter spacing on it.
        final Paint paint = getPaint();
        paint.setTypeface(typeface);
        paint.setLetterSpacing(0);
        paint.setTextSize(sizeScale);
        paint.setColor(textColor);
        
        boolean title = pageText.title;
        int color = paint.getColor();
        // Fake bold applies only up to the first newline, so only the title line is bold.
        if (title) paint.setFakeBoldText(true);
        
        CharSequence text = pageText.text;
        List<Float> xc = pageText.xc, yc = pageText.yc;
        int count = text.length();
        
        char c;
        for (int i = 0; i < count; i++) {
            if ((c = text.charAt(i)) == '\n') {
                if (title) {
                    paint.setFakeBoldText(false);
                    title = false;
                }
            } else if (redraw && ((c == '“') || (c == '”') || (c == '‘') || (c == '’') || (c == '·'))) {
                // drawn below with the default Chinese typeface
            } else {
                canvas.drawText(text, i, i+1, xc.get(i), yc.get(i), paint);
            }
        }
        paint.setFakeBoldText(false);
        
        if (redraw) {
            paint.setTypeface(Options.default_cn);
            paint.setTextSize(textSize);
            paint.setTextScaleX(1.1f);
            for (int m = 0; m < count; m++) {
                if (((c = text.charAt(m)) == '“')
                    || ((c == '”'))
                    || ((c == '‘'))
                    || ((c == '’'))
                    || ((c == '·'))) {
                    canvas.drawText(text, m, m + 1, xc.get(m), yc.get(m) + 0.05f * textSize, paint);
                }
            }
            paint.setTypeface(typeface);
            paint.setTextScaleX(1.0f);
        }
        
        // fsize holds textSize if the redraw pass ran and sizeScale otherwise; the paint gets it
        // back at the end.
        float fsize = paint.getTextSize();

        float infoSize = TypedValue.applyDimension(
            TypedValue
            .COMPLEX_UNIT_DIP, 12, getResources()
            .getDisplayMetrics());
        paint.setTextSize(infoSize);
        // Letter spacing in em of (1 / textScale) - 1: with scale 1.25 it is -0.2.
        paint.setLetterSpacing((1.0f / textScale) - 1.0f);
        // The chapter sits just above the top padding and the book name just below the bottom
        // padding, both starting slightly right of xpad.
        canvas.drawText(pageText.chapter, 1.05f * xpad, ypad - 0.85f * infoSize, paint);
        canvas.drawText(pageText.book, 1.05f * xpad, height - ypad + 1.55f * infoSize, paint);
		paint.setTypeface(Options.default_en);
        paint.setLetterSpacing(-0.025f);
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        // progress is a fraction, so 0.4567 prints as 45.67%.
        String progress = String.format("%.2f%%", pageText.progress * 100.0f);
        // Time and progress are right-aligned to the margin by subtracting their measured width.
        canvas.drawText(time, width - xpad - paint.measureText(time), ypad - 0.85f * infoSize, paint);
        canvas.drawText(progress, width - xpad - paint.measureText(progress), height - ypad + 1.55f * infoSize, paint);
        paint.setTextSize(fsize);
        paint.setColor(color);
    }
}
