/*
 * Supplies a pager with page fragments built from three consecutive chunks of pages, held in order
 * in one list. prev, curr and next hold the size of each chunk. The two updateData methods slide
 * or replace that window, and updateColors recreates every fragment so new views pick up the
 * current Options. Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged makes
 * the pager drop and re-request all pages.
 */
package com.quanovia.book;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Counts of the three chunks. Their sum equals fragments.size(), and the chunk boundaries fall
	 * at prev and prev+curr.
	 */
	private int prev, curr, next;
	private Options options;
	
	public PageAdapter(FragmentManager fragmentManager, List<PageSplitter.PageText> text_prev,
			List<PageSplitter.PageText> text_curr, List<PageSplitter.PageText> text_next, Options options) {
		super(fragmentManager);
		
		if (text_prev != null) {
			prev = text_prev.size();
			for (int i = 0; i < prev; i++) {
				fragments.add(new PageFragment(text_prev.get(i), options));
			}
		} else {
			prev = 0;
		}
		// text_curr is required. Null is accepted only for the outer chunks, which then count 0.
		curr = text_curr.size();
		for (int i = 0; i < curr; i++) {
			fragments.add(new PageFragment(text_curr.get(i), options));
		}
		if (text_next != null) {
			next = text_next.size();
			for (int i = 0; i < next; i++) {
				fragments.add(new PageFragment(text_next.get(i), options));
			}
		} else {
			next = 0;
		}
		this.options = options;
	}
	
	/**
	 * Moving forward drops the previous chunk and appends pages. Moving back drops the next
	 * chunk and prepends pages as the new previous chunk. It must not be null here.
	 */
	public void updateData(boolean forward, List<PageSplitter.PageText> pages) {
		// Going forward, for example, with prev 3, curr 5, next 4 and 6 new pages: the first 3 are
		// removed, leaving 9, and 6 are appended, so the counts become 5, 4 and 6. Going back
		// removes the last chunk instead and inserts the new pages at the front, looping from the
		// end so they stay in order.
		if (forward) {
			fragments.subList(0, prev).clear();
			prev = curr;
			curr = this.next;
			int size = pages.size();
			for (int i = 0; i < size; i++) {
				fragments.add(new PageFragment(pages.get(i), options));
			}
			this.next = size;
		} else {
			fragments.subList(prev + curr, prev + curr + this.next).clear();
			this.next = curr;
			curr = prev;
			int size = pages.size();
			prev = size;
			for (int i = size - 1; i >= 0; i--) {
				fragments.add(0, new PageFragment(pages.get(i), options));
			}
		}
		notifyDataSetChanged();
	}
	
	public void updateData(List<PageSplitter.PageText> text_prev, List<PageSplitter.PageText> text_curr,
			List<PageSplitter.PageText> text_next) {
		fragments.clear();
		fragments = new ArrayList<Fragment>();
		if (text_prev != null) {
			prev = text_prev.size();
			for (int i = 0; i < prev; i++) {
				fragments.add(new PageFragment(text_prev.get(i), options));
			}
		} else {
			prev = 0;
		}
		curr = text_curr.size();
		for (int i = 0; i < curr; i++) {
			fragments.add(new PageFragment(text_curr.get(i), options));
		}
		if (text_next != null) {
			next = text_next.size();
			for (int i = 0; i < next; i++) {
				fragments.add(new PageFragment(text_next.get(i), options));
			}
		} else {
			next = 0;
		}
		
		notifyDataSetChanged();
	}
	
	public void updateColors() {
		ArrayList<Fragment> new_fragment = new ArrayList<Fragment>();
		for (int i = 0; i < fragments.size(); i++) {
			// Each new fragment keeps the same page text, and options are read again when its view
			// is created.
			new_fragment.add(new PageFragment(((PageFragment)fragments.get(i)).getPageText(), options));
		}
		fragments.clear();
		fragments = new_fragment;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Reports every page as removed, so the pager rebuilds views after each change instead of
		// keeping stale fragments.
		return POSITION_NONE;   // 这个在ViewPager切换移除数据时需要
	}
}
