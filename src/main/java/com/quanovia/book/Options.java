/*
 * Holds the reader's display settings and keeps the options panel's widgets in step with them. The
 * constructor first reads saved values through loadOptions and builds the font list. It then loads
 * the texture bytes and calls setTypeface, which runs onTexture and onTurn so the underlines and
 * the background drawable match the loaded state. Click handlers change the selected index fields,
 * and the getters read those fields when pages are drawn. saveOptions writes the same fields back
 * in the key:value form that loadOptions parses, and a change of paging mode posts a message to
 * the shared handler.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class Options {
	// {view id, back color, text color, fore color, list color}
	private int[][] list = {
		{R.id.color1, 0xFFEEEEEE, 0xFF000000, 0xFFFFFFFF, 0xFFFF8800},
		{R.id.color2, 0xFFDDBBBB, 0xFF000000, 0xFFEECCCC, 0xFFCC0000},
		{R.id.color3, 0xFFEED4BB, 0xFF000000, 0xFFFFE5CC, 0xFFCC9900},
		{R.id.color4, 0xFFBBDDBB, 0xFF000000, 0xFFCCEECC, 0xFF00CC00},
		{R.id.color5, 0xFFBBD4EE, 0xFF000000, 0xFFCCE5FF, 0xFF0099CC},
		{R.id.color6, 0xFFBBBBDD, 0xFF000000, 0xFFCCCCEE, 0xFF0000CC},
		{R.id.color7, 0xFF330000, 0xFFFFCC99, 0xFF440000, 0xFFFF0000},
		{R.id.color8, 0xFF003300, 0xFFCCFF99, 0xFF004400, 0xFF00FF00},
		{R.id.color9, 0xFF000033, 0xFF99CCFF, 0xFF000044, 0xFF0000FF},
		{R.id.color10, 0xFF000000, 0xFFFFFFFF, 0xFF111111, 0xFFFF8800},
	};
	/**
	 * Index into list that selects the current color row (default 1, the second row). Every color
	 * getter reads this row, so it must stay within 0..list.length-1.
	 */
	private int list_opt = 1;
	/**
	 * View ids of the texture choices. A position i here becomes texture_opt, and position 0 means
	 * no texture, so setDrawable clears the drawable.
	 */
	int[] textures = {
		R.id.texture1, R.id.texture2, R.id.texture3, R.id.texture4,
		R.id.texture5, R.id.texture6, R.id.texture7, R.id.texture8,
	};
	private int texture_opt = 0;
	/**
	 * Indexes spacing, paragraph and the three spacing views lines_5, lines_4 and lines_3, in that
	 * order.
	 */
	private int line_opt = 0; // [0, 1, 2]

	private Handler handler;
	private Activity activity;
	private Turn turn = Turn.TURN_PAGE;
	/**
	 * Decompressed texture bytes, one byte per pixel. There is one 1080×1920 plane for each
	 * texture after the first, and setDrawable reads them.
	 */
	private byte[] texture_data;
	private BitmapDrawable drawable;

	public enum Turn {
		TURN_PAGE,	// 翻页
		TURN_WEB,	// 滚页
	}
	
	/**
	 * Text views restyled together by setTypeface (typeface, color and letter spacing) and by
	 * onColor (color only). Each id here must be a TextView, or the casts fail.
	 */
	private int[] views = {
		R.id.home,
		R.id.list,
		R.id.last,
		R.id.next,
		R.id.turn_page,
		R.id.turn_web,
		R.id.texture1,
		R.id.texture2,
		R.id.texture3,
		R.id.texture4,
		R.id.texture5,
		R.id.texture6,
		R.id.texture7,
		R.id.texture8,
		R.id.font_set,
		R.id.font_sub,
		R.id.font_size,
		R.id.font_add,
	};
	
	/**
	 * Pairs a typeface with its scale. setTypeface turns the scale into letter spacing, and
	 * getTextScale hands it to page views.
	 */
	public class MyFont {
		public Typeface typeface;	//字体
		public float scale;			//英文外观大小
		public MyFont(Typeface typeface, float scale) {
			this.typeface = typeface;
			this.scale = scale;
		}
	};
	public static Typeface default_cn;
	public static Typeface default_en = Typeface.create("monospace", Typeface.NORMAL);
	/**
	 * Slot 0 is the asset font and the later slots follow the downloaded fonts. font_opt indexes
	 * this vector.
	 */
	private Vector<MyFont> fonts = new Vector<>();
	private int font_opt = 0;
	/**
	 * The text size shown on the panel and handed to pages. onSize keeps it within 16..32.
	 */
	private int font_size = 20;
	
	public Options(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		
		// An empty click listener makes the panel clickable, so taps on it are consumed instead of
		// reaching the views underneath.
		activity.findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		// Runs before the font list exists, so a saved font index is only checked against
		// fonts.size() after the loop below.
		loadOptions();
		
		Typeface t = Typeface.createFromAsset(activity.getAssets(), "font/MiSans.ttf");
		default_cn = t;
		fonts.add(new MyFont(t,  1.05f));

		ArrayList<Home.FontItem> built_fonts = MainActivity.home.fonts;
		// Starts at 1, skipping the first entry of home.fonts, because slot 0 here is taken by the
		// asset font. Each other file is loaded from the book folder and measured for its scale.
		for (int i = 1; i < built_fonts.size(); i++) {
			t = Typeface.createFromFile(activity.getExternalFilesDir(null) + "/book/" + built_fonts.get(i).file);
			fonts.add(new MyFont(t,  findTypescale(t)));
		}
		if (font_opt >= fonts.size()) {
			font_opt = 0;
		}
		((TextView)activity.findViewById(R.id.font_size)).setText(String.valueOf(font_size));
		
		// Must load before setTypeface, because setTypeface reaches setDrawable through onTexture,
		// and setDrawable reads texture_data.
		texture_data = Utils.decompress(Utils.loadAssetBin(activity, "background"));
		// Styles the panel with font slot 0 and applies the current color, texture, paging mode
		// and spacing choices. turn already matches the selected view, so the onTurn call here
		// posts no message.
		setTypeface(0);
	}

	public Turn getTurn() {
		return turn;
	}
	
	public int getId() {
		return list[list_opt][0];
	}
	
	public int getBackColor() {
		return list[list_opt][1];
	}

	public BitmapDrawable getDrawable() {
		return drawable; 
	}
	
	public int getTextColor() {
		return list[list_opt][2];
	}

	public int getTextSize() {
		return font_size;
	}

	public float getTextScale() {
		return fonts.get(font_opt).scale;
	}
	
	public Typeface getTypeface() {
		return fonts.get(font_opt).typeface;
	}

	public int getForeColor() {
		return list[list_opt][3];
	}

	public int getListColor() {
		return list[list_opt][4];
	}
	
	/**
	 * Returns true only when the index is in range and differs from the current one. Otherwise
	 * nothing changes and it returns false.
	 */
	public boolean setFamily(int index) {
		if (font_opt == index) return false;
		if (index >= 0 && index < fonts.size()) {
			font_opt = index;
			return true;
		} else return false;
	}
	
	public int getFamilyIndex() {
		return font_opt;
	}
	
	public int getFamilyNumber() {
		return fonts.size();
	}

	final private float spacing[] = {1.33f, 1.5f, 1.8f};
	public float getRowSpacing() {
		return spacing[line_opt];
	}
	
	final private float paragraph[] = {2.0f, 2.2f, 2.6f};
	public float getParaSpacing() {
		return paragraph[line_opt];
	}
	
	/**
	 * Repaints the whole panel from the current fields, taking the typeface and scale from slot
	 * index. Letter spacing is 1/scale − 1 em, so a scale of 1.05 gives about −0.048 and a scale
	 * of 1.0 gives 0. The selected swatch gets the flower foreground tinted with the fore color.
	 * The selected spacing view gets the text color as its background, and the others get the fore
	 * color.
	 */
	public void setTypeface(int index) {
		Typeface t = fonts.get(index).typeface;
		float f = 1.0f / fonts.get(index).scale - 1;
		TextView v;
		for (int i = 0; i < views.length; i++) {
			v = activity.findViewById(views[i]);
			if (i != 8) v.setTypeface(t);
			v.setTextColor(list[list_opt][2]);
			v.setLetterSpacing(f);
		}
		
		v = activity.findViewById(R.id.home);
		v.setCompoundDrawableTintList(ColorStateList.valueOf(list[list_opt][2]));
		
		activity.findViewById(R.id.options).setBackgroundColor(list[list_opt][3]);
		List<Integer> lineIds = Arrays.asList(R.id.lines_5,R.id.lines_4,R.id.lines_3);

		View color_view = activity.findViewById(list[list_opt][0]);
		color_view.setForeground(activity.getDrawable(R.drawable.flower));
		color_view.setForegroundTintList(ColorStateList.valueOf(list[list_opt][3]));
		
		v = activity.findViewById(R.id.font_sub);
		v.setBackgroundTintList(ColorStateList.valueOf(list[list_opt][1]));
		v = activity.findViewById(R.id.font_add);
		v.setBackgroundTintList(ColorStateList.valueOf(list[list_opt][1]));
		
		// Re-selecting the stored texture and turn views refreshes their underlines, and onTexture
		// also rebuilds the background drawable.
		onTexture(activity.findViewById(textures[texture_opt]));
		int id = (turn == Turn.TURN_PAGE) ? R.id.turn_page : R.id.turn_web;
		onTurn(activity.findViewById(id));
		
		ColorStateList fore = ColorStateList.valueOf(list[list_opt][2]);
		ColorStateList back = ColorStateList.valueOf(list[list_opt][3]);
		for (int i = 0; i < lineIds.size(); i++) {
			ImageView iv = activity.findViewById(lineIds.get(i));
			if (i == line_opt) {
				iv.setBackgroundTintList(fore);
			} else {
				iv.setBackgroundTintList(back);
			}
			iv.setForegroundTintList(fore);
		}
	}
	
	/**
	 * Compares v with each row's swatch view. The matching row becomes list_opt and the panel is
	 * recolored, while every other swatch loses its foreground mark. A view that matches no swatch
	 * leaves list_opt unchanged but clears every mark. setDrawable is rerun because the textured
	 * bitmap is tinted with the back color.
	 */
	public void onColor(View v) {
		for (int i = 0; i < list.length; i++) {
			View vv = activity.findViewById(list[i][0]);
			if (v == vv) {
				list_opt = i;
				activity.findViewById(R.id.options).setBackgroundColor(list[i][3]);
				vv.setForeground(activity.getDrawable(R.drawable.flower));
				vv.setForegroundTintList(ColorStateList.valueOf(list[i][3]));
				
				for (int id : views) {
					((TextView)activity.findViewById(id)).setTextColor(list[i][2]);
				}
				((TextView)activity.findViewById(R.id.home)).setCompoundDrawableTintList(ColorStateList.valueOf(list[i][2]));

				View v_s = activity.findViewById(R.id.font_sub);
				v_s.setBackgroundTintList(ColorStateList.valueOf(list[i][1]));
				v_s = activity.findViewById(R.id.font_add);
				v_s.setBackgroundTintList(ColorStateList.valueOf(list[i][1]));

				ColorStateList fore = ColorStateList.valueOf(list[i][2]);
				ColorStateList back = ColorStateList.valueOf(list[i][3]);
				List<Integer> lineIds = Arrays.asList(R.id.lines_5, R.id.lines_4, R.id.lines_3);
				for (int j = 0; j < lineIds.size(); j++) {
					v_s = activity.findViewById(lineIds.get(j));
					if (j == line_opt) {
						v_s.setBackgroundTintList(fore);
					} else {
						v_s.setBackgroundTintList(back);
					}
					v_s.setForegroundTintList(fore);
				}
				
				setDrawable();
			} else {
				vv.setForeground(null);
			}
		}
	}
	
	/**
	 * Underlines the tapped texture choice and clears the underline on the others. The match sets
	 * texture_opt and rebuilds the drawable. invalidate is needed because changing paint flags
	 * alone does not redraw the view.
	 */
	public void onTexture(View v) {
		View vv;
		Paint paint;
		for (int i = 0; i < textures.length; i++) {
			vv = activity.findViewById(textures[i]);
			paint = ((TextView)vv).getPaint();
			if (vv == v) {
				paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
				texture_opt = i;
				setDrawable();
			} else {
				paint.setFlags(paint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
			vv.invalidate();
		}
	}

	/**
	 * Underlines the tapped mode, and any view other than turn_page counts as turn_web. The
	 * handler gets a message with what 293 only when the mode actually changes, so repeated taps
	 * post nothing.
	 */
	public void onTurn(View v) {
		List<Integer> turnIds = Arrays.asList(R.id.turn_page, R.id.turn_web);
		for (int id : turnIds) {
			View vv = activity.findViewById(id);
			Paint paint = ((TextView)vv).getPaint();
			if (vv == v) {
				paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else {
				paint.setFlags(paint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
			vv.invalidate();
		}
		
		Turn old_turn = turn;
		if (v == activity.findViewById(R.id.turn_page)) {
			if (old_turn != Turn.TURN_PAGE) {
				turn = Turn.TURN_PAGE;
				
				Message msg = new Message();
				msg.what = 293;
				handler.sendMessage(msg);
			}
		} else {
			if (old_turn != Turn.TURN_WEB) {
				turn = Turn.TURN_WEB;
				
				Message msg = new Message();
				msg.what = 293;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Changes only the background tint. The foreground tint stays the text color that setTypeface
	 * or onColor set. A view that matches none of the three leaves line_opt unchanged.
	 */
	public void onSpacing(View v) {
		ColorStateList fore = ColorStateList.valueOf(list[list_opt][2]);
		ColorStateList back = ColorStateList.valueOf(list[list_opt][3]);
		List<Integer> lineIds = Arrays.asList(R.id.lines_5, R.id.lines_4, R.id.lines_3);
		for (int i = 0; i < lineIds.size(); i++) {
			View vv = activity.findViewById(lineIds.get(i));
			if (vv == v) {
				line_opt = i;
				vv.setBackgroundTintList(fore);
			} else {
				vv.setBackgroundTintList(back);
			}
		}
	}
	
	/**
	 * Uses the saved file in external storage if it exists, and falls back to the bundled asset
	 * otherwise. A line must split on ':' into exactly two parts or it is skipped, and unknown
	 * keys are ignored. Any turn value other than "page" selects web. Only IOException is caught,
	 * so a non-numeric value throws NumberFormatException out of the call. For example, "size:22"
	 * sets font_size to 22 with no range check.
	 */
	public void loadOptions() {
		try {
			String fileName = activity.getExternalFilesDir(null) + "/my_options";
			File file = new File(fileName);
			InputStream is;
			if (file.exists()) {
				is = new FileInputStream(fileName);
			} else {
				is = activity.getAssets().open("my_options");
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			int opt = 0;
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) continue;

				String[] sub = line.split(":");
				if (sub.length != 2) continue;
				switch (sub[0]) {
					case "color":	opt = 0; break;
					case "texture":	opt = 1; break;
					case "turn":	opt = 2; break;
					case "spacing":	opt = 3; break;
					case "font":	opt = 4; break;
					case "size":	opt = 5; break;
					default:		opt = -1;break;
				}
				
				switch (opt) {
				case 0: list_opt = Integer.parseInt(sub[1]); break;
				case 1: texture_opt = Integer.parseInt(sub[1]); break;
				case 2: 
					if (sub[1].equals("page")) {
						turn = Turn.TURN_PAGE;
					} else {
						turn = Turn.TURN_WEB;
					}
					break;
				case 3: line_opt = Integer.parseInt(sub[1]); break;
				case 4: font_opt = Integer.parseInt(sub[1]); break;
				case 5: font_size = Integer.parseInt(sub[1]); break;
				default: break;
				}
			}
			is.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * save option data to my_options.
	 * */
	public boolean saveOptions() {
		try {
			String fileName = activity.getExternalFilesDir(null) + "/my_options";
			File file = new File(fileName);
			file.createNewFile();
			// FileWriter truncates the file, so each save replaces all six lines. The key names
			// must match the cases in loadOptions.
			FileWriter fw = new FileWriter(file);

			// color
			fw.write(String.format("color:%d\n", list_opt));
			// texture
			fw.write(String.format("texture:%d\n", texture_opt));
			// turn
			fw.write(String.format("turn:%s\n", (turn == Turn.TURN_PAGE) ? "page" : "web"));
			// spacing
			fw.write(String.format("spacing:%d\n", line_opt));
			// font
			fw.write(String.format("font:%d\n", font_opt));
			// size
			fw.write(String.format("size:%d\n", font_size));

			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * font_sub steps the size down and any other view steps it up, within 16..32. It returns false
	 * at a bound, when nothing changed. For example, at 32 a tap on add leaves 32 and returns
	 * false.
	 */
	public boolean onSize(View v) {
		boolean changed = true;
		if (v == activity.findViewById(R.id.font_sub)) {
			if (font_size > 16) {
				font_size --;
			} else {
				changed = false;
			}
		} else {
			if (font_size < 32) {
				font_size ++;
			} else {
				changed = false;
			}
		}
		if (changed) {
			((TextView)activity.findViewById(R.id.font_size)).setText(String.valueOf(font_size));
		}
		return changed;
	}
	
	/*
	 * English font Size is Bigger than CJK size.
	 * We must measure the typescale.
	 * */
	private float findTypescale(Typeface t) {
		// Measures each single-character sample at 24dp, recording its advance width and the width
		// of its ink bounds.
		TextPaint tp = new TextPaint();
		tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				activity.getResources().getDisplayMetrics()));
		tp.setTypeface(t);

		String[] texts = {"摇", "旗", "擂", "鼓", "\u6426"};
		float advances[] = new float[texts.length];
		float inkWidths[] = new float[texts.length];
		for (int i = 0; i < texts.length; i++) {
			String s = texts[i];
			advances[i] = tp.measureText(s);
			Rect rect = new Rect();
			tp.getTextBounds(s, 0, 1, rect);
			inkWidths[i] = rect.width();
		}

		float maxAdvance = 0, maxInk = 0;
		for (int i = 0; i < inkWidths.length; i++) {
			if (maxAdvance < advances[i]) maxAdvance = advances[i];
			if (maxInk < inkWidths[i]) maxInk = inkWidths[i];
		}

		// If the widest ink box exceeds 95% of the widest advance, the glyphs already fill their
		// cell and the scale is 1.0; otherwise it is 1.05. For example, an advance of 64 px and
		// ink of 58 px give 58 < 60.8, so the scale is 1.05.
		if (maxInk > maxAdvance * 0.95) return 1.0f;
		else return 1.05f;
	}

	/* setDrawable() is called only from onColor() and onTexture().
	 * */
	private void setDrawable() {
		// Texture k (k ≥ 1) uses plane k−1, which starts at (k−1)·1080·1920. Each byte b becomes c
		// = b + a0, so the factor c/aa runs from a0/aa up to 1. With a0 192 and aa 447 that is
		// about 0.43..1, and texture 3 uses 255/510 for 0.5..1.
		if (texture_opt > 0) {
			int[] texture = new int[1080 * 1920];
			int start = (texture_opt - 1) * 1080 * 1920;
			int bc = getBackColor();
			int r0 = Color.red(bc), g0 = Color.green(bc), b0 = Color.blue(bc);
			int a0 = 192, aa = 192 + 255;
			if (texture_opt == 3) {
				a0 = 255; aa = 510;
			}
			// Dark backgrounds (every channel ≤ 128) blend from white toward the back color. With
			// r0 51 and b 0, the channel is 255 − 204·192/447 = 255 − 87 = 168, and b 255 yields
			// 51. Lighter backgrounds scale the back color down instead: r0 238 with b 0 gives
			// 238·192/447 = 102.
			if (r0 <= 128 && g0 <= 128 && b0 <= 128) {
				for (int i = 0; i < 1080 * 1920; i++) {
					int color = 0xFF & texture_data[start + i];

					color += a0;
					texture[i] = Color.argb(255,
							255 - (255 - r0) * color / aa,
							255 - (255 - g0) * color / aa,
							255 - (255 - b0) * color / aa);
				}
			} else {
				for (int i = 0; i < 1080 * 1920; i++) {
					int color = 0xFF & texture_data[start + i];
					
					color += a0;
					texture[i] = Color.argb(255,
							r0 * color / aa,
							g0 * color / aa,
							b0 * color / aa);
				}
			}

			// The bitmap is 1080×1920 whatever the screen size, filled row by row with a stride of
			// 1080.
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(texture, 0, 1080, 0, 0, 1080, 1920);
			drawable = new BitmapDrawable(bitmap);
		} else {
			drawable = null;
		}
	}
}
