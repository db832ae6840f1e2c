/*
 * Renders one page: onCreateView inflates the page view, gives it the stored page text and styles
 * it from Options. Options is read each time a view is created, so a new fragment picks up the
 * current settings.
 */
package com.quanovia.book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PageFragment extends Fragment {
	private final PageSplitter.PageText pageText;
	private final Options options;
	
	public PageFragment(PageSplitter.PageText text, Options options) {
		this.pageText = text;
		this.options = options;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		PageView view = (PageView) inflater.inflate(R.layout.book_page, container, false);

		view.setPageText(pageText);
		// A non-null drawable means a texture is selected; otherwise the plain back color is used.
		if (options.getDrawable() == null) {
			view.setBackgroundColor(options.getBackColor());
		} else {
			view.setBackground(options.getDrawable());
		}
		view.setTextColor(options.getTextColor());
		view.setTypefaceSizeScale(options.getTypeface(), options.getTextSize(), options.getTextScale());
		return view;
	}
	
	public PageSplitter.PageText getPageText() {
		return pageText;
	}
	
}
