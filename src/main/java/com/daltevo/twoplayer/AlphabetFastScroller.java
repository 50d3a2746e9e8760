/*
 * Draws an alphabet strip down the right edge of an AbsListView and lets the user drag along it to
 * jump through the list. Its section labels come from the adapter when that adapter, or the one
 * wrapped by a HeaderViewListAdapter, implements SectionIndexer. The constructor installs a scroll
 * listener that feeds onScroll. Sizing, drawing and touch handling happen only when a host calls
 * onSizeChanged, draw, onInterceptTouchEvent and onTouchEvent. The state moves from NONE to
 * VISIBLE or DRAGGING, then to EXIT and back to NONE, and the ScrollFade runnable posted on
 * mHandler drives the fade-out. scrollPosition, a 0..1 fraction, is shared by scroll tracking,
 * dragging and drawing.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

class AlphabetFastScroller {
	Context context;
	  /**
	   * Width in pixels of the touchable strip at the right edge; onSizeChanged uses it to build
	   * scrollbarBounds.
	   */
	  int myScrollWidth = 72;
		private static final int STATE_NONE = 0;
		private static final int STATE_VISIBLE = 2;
		private static final int STATE_DRAGGING = 3;
		private static final int STATE_EXIT = 4;

		private int mThumbW;
		private int mThumbH;
		private Drawable mThumbDrawable;

		private Paint mPaint;
		private int mLegendTextHeight;

		private int mOverlaySize;
		private RectF mOverlayPos;
		private Drawable mOverlayDrawable;

		private Object[] mSections;
		private String mSectionText;
		private boolean mDrawOverlay;
		private ScrollFade mScrollFade;

		private boolean mLongList;
		private AbsListView mList;
		private int mListOffset;
		private int mState;

		private int mThumbY;
		
		/**
		 * Starts at -1 so that the first onScroll with visible items always differs from the real
		 * count and computes mLongList.
		 */
		private int mItemCount = -1;

		private Handler mHandler = new Handler();
		private SectionIndexer mSectionIndexer;
		private Paint mAlphabetPaint;
		private Paint mCursorPaint;
		private Paint mScrollbarPaint;

		public AlphabetFastScroller(Context context, AbsListView listView) {
			mList = listView;
			// Setting this listener replaces any listener the list already had, and only onScroll
			// is forwarded.
			mList.setOnScrollListener(new AbsListView.OnScrollListener() {			
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					AlphabetFastScroller.this.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
				}});
			init(context);
		}
	  /**
	   * Both rectangles stay empty until onSizeChanged runs, so before that isPointInside is false
	   * and the strip has no area.
	   */
	  RectF scrollbarBounds = new RectF(0,0,0,0);
	  Rect scrollbarInvalidateRect = new Rect(0,0,0,0);
	  private void invalidateScrollList() {
		  mList.invalidate(scrollbarInvalidateRect);
	  }
		/**
		 * mState is assigned only after the switch, so the VISIBLE case still compares against the
		 * previous state. VISIBLE falls into the DRAGGING case so that it also cancels a pending
		 * fade.
		 */
		public void setState(int state) {
			
			switch (state) {
			case STATE_NONE:
				mHandler.removeCallbacks(mScrollFade);
				mList.invalidate();
				break;
			case STATE_VISIBLE:
				if (mState != STATE_VISIBLE) {
					invalidateScrollList();
					resetThumbPos();
				} // don't break, fall through to processing code
			case STATE_DRAGGING:
				mHandler.removeCallbacks(mScrollFade);
				break;
				
			case STATE_EXIT:
				invalidateScrollList();
				break;
			}
			mState = state;
		}

		public int getState() {
			return mState;
		}

		private void resetThumbPos() {
			int viewWidth = mList.getWidth();
			// Bounds are always top right
			mThumbDrawable.setBounds(viewWidth - mThumbW, 0, viewWidth,	mThumbH);
			mThumbDrawable.setAlpha(ScrollFade.ALPHA_MAX);		
		}

		private void init(Context context) {
			this.context = context;
			Resources res = context.getResources();
	        mOverlayDrawable = res.getDrawable(R.drawable.status_frame);
			getSectionsFromIndexer();
			mOverlaySize = 96;
		    myScrollWidth = 72;
			mOverlayPos = new RectF();
			mScrollFade = new ScrollFade();

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(mOverlaySize / 2);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// 11 points in pixels, used as the row height of each section label, the cursor height
			// and the thumb height.
			mLegendTextHeight = fromPoints(11);

			mThumbDrawable = res.getDrawable(R.drawable.media_center);
			mThumbW = 40;
			mThumbH = mLegendTextHeight;	
			
			mAlphabetPaint = new Paint();
			mAlphabetPaint.setAntiAlias(true);
			mAlphabetPaint.setTextAlign(Paint.Align.CENTER);
			mAlphabetPaint.setTextSize(fromPoints(9));
			mAlphabetPaint.setColor(Color.BLACK);
			mAlphabetPaint.setTypeface(Typeface.create("sans", Typeface.BOLD));
			
			mCursorPaint = new Paint();
			mCursorPaint.setAntiAlias(true);
			mCursorPaint.setTextAlign(Paint.Align.CENTER);
			mCursorPaint.setTextSize(fromPoints(9));
			mCursorPaint.setColor(0x20000000);
			
			mScrollbarPaint = new Paint();
			// This colour has zero alpha, but draw sets the alpha on every frame and onSizeChanged
			// gives the paint a gradient shader.
			mScrollbarPaint.setColor(0xffffff);
			mPaint.setStyle(Paint.Style.FILL);
			mState = STATE_NONE;
		}
		
		/**
		 * A point is 1/72 inch, so at 320 dpi 11 points gives 11/72*320 = 48.9, which ceil rounds
		 * up to 49 px.
		 */
		private int fromPoints(double points) {
			return (int) Math.ceil(points/72 * context.getResources().getDisplayMetrics().densityDpi);
		}

		void stop() {
			setState(STATE_NONE);
		}

		boolean isVisible() {
			return mState != STATE_NONE;
		}
		
		public void draw(Canvas canvas) {
			// Draw these back to front
			if (mState == STATE_NONE) {
				return;
			}
			int alpha = ScrollFade.ALPHA_MAX;
			if (mScrollFade != null) alpha = mScrollFade.getAlpha();
			float scrollPosition = this.scrollPosition;
			// The cursor can travel the strip height minus one row, so at scrollPosition 1 it sits
			// flush with the bottom.
			float scrollBar = scrollbarBounds.height()-mLegendTextHeight;
			float y = scrollBar * scrollPosition;
			
			mScrollbarPaint.setAlpha(alpha);
			canvas.drawRect(scrollbarBounds, mScrollbarPaint);
			
			mAlphabetPaint.setAlpha(alpha);
			if (mSectionIndexer != null && mSections.length > 1) {
				Object[] sections = mSectionIndexer.getSections();
				canvas.save();
				canvas.clipRect(scrollbarBounds);
				float scrollRange = mLegendTextHeight*sections.length;
				// The labels slide against the cursor so that label index scrollPosition*(n-1)
				// lines up with it. With height 800, row 49, n=27 and position 0.5: y=375.5,
				// fontY=637, offset=-261.5, and label 13 gets 49*13-261.5=375.5, the cursor's y.
				float fontY = mLegendTextHeight*scrollPosition*(mSectionIndexer.getSections().length-1);
				float offset = y - fontY;
				for (int i = 0; i < sections.length; i++) {
					String text = sections[i].toString();
					float centerY = mLegendTextHeight*i + offset + mAlphabetPaint.getTextSize();
					canvas.drawText(text, (scrollbarBounds.left + scrollbarBounds.right)/2, centerY, mAlphabetPaint);
				}
				canvas.restore();
			}
			mCursorPaint.setAlpha(alpha/2);
			// The cursor is one row tall and drawn at half the strip's current alpha.
			canvas.drawRect(new RectF(scrollbarBounds.left,y,scrollbarBounds.right,y+mThumbH), mCursorPaint);

			// mDrawOverlay and mSectionText are set by scrollTo, so the big letter box appears
			// only after a drag has moved.
			if (mState == STATE_DRAGGING && mDrawOverlay) {
				mOverlayDrawable.draw(canvas);
				final Paint paint = mPaint;
				final float descent = paint.descent();
				final RectF bounds = mOverlayPos;				
				canvas.drawText(mSectionText,
						(int) (bounds.left + bounds.right) / 2,
						(int) (bounds.bottom + bounds.top) / 2
								+ mOverlaySize / 4 - descent, paint);
			} else if (mState == STATE_EXIT) {
				// The exit also ends here when a frame is drawn after the fade reaches zero,
				// besides the check in ScrollFade.run.
				if (alpha == 0) { // Done with exit
					setState(STATE_NONE);
				}
			}

		}

		void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The strip spans the rightmost myScrollWidth pixels over the full height.
			scrollbarBounds = new RectF(w-myScrollWidth,0,w,h);
			scrollbarInvalidateRect = new Rect(w-myScrollWidth,0,w,h);
			if (mThumbDrawable != null) {
				mThumbDrawable.setBounds(w - mThumbW, 0, w, mThumbH);
			}
			// Set the overlay position
			RectF pos = mOverlayPos;
			// The overlay is a square of mOverlaySize centred horizontally and placed 10% down
			// from the top.
			pos.left = (w - mOverlaySize) / 2;
			pos.right = pos.left + mOverlaySize;
			pos.top = h / 10; // 10% from top
			pos.bottom = pos.top + mOverlaySize;
			if (mOverlayDrawable != null) {
				mOverlayDrawable.setBounds((int) pos.left, (int) pos.top,
						(int) pos.right, (int) pos.bottom);
			}

			// Horizontal gradient across the strip's width, from a lighter to a denser white.
			mScrollbarPaint.setShader(new LinearGradient(scrollbarBounds.left, 0, scrollbarBounds.right, 0, 0x70ffffff, 0xa0ffffff, Shader.TileMode.REPEAT));
		}
		
		private boolean isFastScrollable() {
			// The list needs more than 10 sections or more than 120 items. Without an indexer
			// mSections holds one blank entry, so only the item count matters.
			return mSections != null && (mSections.length > 10 || mItemCount > 120);
		}

		void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Sections are refreshed on every scroll because the adapter may have changed.
			getSectionsFromIndexer();
			if (mItemCount != totalItemCount && visibleItemCount > 0) {
				mItemCount = totalItemCount;
				mLongList = isFastScrollable();
			}
			if (!mLongList) {
				if (mState != STATE_NONE) {
					setState(STATE_NONE);
				}
				return;
			}
			// While dragging, scrollTo owns scrollPosition, so scroll callbacks must not overwrite
			// it. The positive difference also keeps calculateScrollPosition from dividing by
			// zero.
			if (totalItemCount - visibleItemCount > 0
					&& mState != STATE_DRAGGING) {
				scrollPosition = calculateScrollPosition(firstVisibleItem,visibleItemCount);
			}
			if (firstVisibleItem != mVisibleItem) {
				mVisibleItem = firstVisibleItem;
				if (mState != STATE_DRAGGING) {
					// setState(STATE_VISIBLE) removes any pending fade first, so only the 750 ms
					// fade just posted is queued.
					setState(STATE_VISIBLE);
					mHandler.postDelayed(mScrollFade, 750);
				}
			}
		}
		private int mVisibleItem;
		float scrollPosition;

		/**
		 * Returns the section index plus the fraction of that section lying before the item. If
		 * section 2 starts at item 10 and section 3 at 20, item 15 gives 2 + 5/10 = 2.5.
		 */
		private float getFractionalSectionPosition(int itemIndex) {
			if (mSectionIndexer == null) {
				return 0;
			}
			int sectionCount = mSectionIndexer.getSections().length;
			if (sectionCount == 0) {
				return 0;
			}
			// Header rows are not in the indexer's positions, so the header count is subtracted
			// and the result is clamped at 0.
			itemIndex = Math.max(0, itemIndex - mListOffset);
			int sectionIndex = mSectionIndexer.getSectionForPosition(itemIndex);
			int sectionStartIndex = mSectionIndexer.getPositionForSection(sectionIndex);
			int numberOfItemsInSection;
			if (sectionIndex + 1 >= sectionCount) {
				// The last section has no following start, so its end is the adapter's item count.
				// The cast holds because the indexer was taken from the adapter.
				numberOfItemsInSection = ((Adapter) mSectionIndexer).getCount() - sectionStartIndex;
			} else {
				numberOfItemsInSection = mSectionIndexer.getPositionForSection(sectionIndex + 1) - sectionStartIndex;
			}
			return sectionIndex + (itemIndex - sectionStartIndex) * 1.0f	/ numberOfItemsInSection;
		}
		
		/**
		 * Blends the fractional sections of the first and last visible items by how far the list
		 * is scrolled, then divides by the fractional position of the last item. With 100 items,
		 * 10 visible and the first at 45, scrollPercentage is 45/90 = 0.5, an even mix of both
		 * ends.
		 */
		private float calculateScrollPosition(int firstVisibleItem, int visibleItemCount) {
			float visibleSectionIndex = getFractionalSectionPosition(firstVisibleItem);
			float lastVisibleSectionIndex = getFractionalSectionPosition(firstVisibleItem + visibleItemCount - 1);
			
			int itemCount =  mList.getAdapter().getCount();
			float scrolledItems = firstVisibleItem;
			float scrollPercentage = scrolledItems * 1f / (itemCount - visibleItemCount);

			float finalSectionIndex = scrollPercentage * lastVisibleSectionIndex + (1f - scrollPercentage) * visibleSectionIndex;
			// Dividing by the position of the last item brings the result into the 0..1 range.
			// Without usable sections the plain scroll percentage is used.
			float lastSectionPosition = getFractionalSectionPosition(itemCount - 1);
			if (lastSectionPosition <= 0) {
				return scrollPercentage;
			}
			return finalSectionIndex/lastSectionPosition;
		}

		SectionIndexer getSectionIndexer() {
			return mSectionIndexer;
		}

		Object[] getSections() {
			getSectionsFromIndexer();
			return mSections;
		}

		/**
		 * mListOffset changes only when a header adapter is found; otherwise it keeps its last
		 * value.
		 */
		private void getSectionsFromIndexer() {
			Adapter adapter = mList.getAdapter();
			mSectionIndexer = null;
			if (adapter instanceof HeaderViewListAdapter) {
				mListOffset = ((HeaderViewListAdapter) adapter).getHeadersCount();
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof SectionIndexer) {
				mSectionIndexer = (SectionIndexer) adapter;
				mSections = mSectionIndexer.getSections();
			} else {
				// A single blank section keeps mSections non-null, while length 1 turns off the
				// labels, the interpolation in scrollTo and the overlay.
				mSections = new String[] { " " };
			}
		}

		/**
		 * On its first run it switches to EXIT and then re-posts itself every 50 ms, invalidating
		 * the strip until the alpha reaches zero.
		 */
		public class ScrollFade implements Runnable {

			long mStartTime;
			long mFadeDuration;

			static final int ALPHA_MAX = 140;
			static final long FADE_DURATION = 540;

			void startFade() {
				mFadeDuration = FADE_DURATION;
				mStartTime = SystemClock.uptimeMillis();
				setState(STATE_EXIT);
			}

			int getAlpha() {
				if (getState() != STATE_EXIT) {
					return ALPHA_MAX;
				}
				int alpha;
				long now = SystemClock.uptimeMillis();
				if (now > mStartTime + mFadeDuration) {
					alpha = 0;
				} else {
					// Linear fade: 270 ms into the 540 ms fade the alpha is 140 - 270*140/540 =
					// 70.
					alpha = (int) (ALPHA_MAX - ((now - mStartTime) * ALPHA_MAX)	/ mFadeDuration);
				}
				return alpha;
			}

			public void run() {
				if (getState() != STATE_EXIT) {
					startFade();
					mHandler.postDelayed(mScrollFade, 50);
					return;
				}

				int alpha = getAlpha();
				if (alpha > 0) {
					mList.invalidate(scrollbarInvalidateRect);
				} else {
					setState(STATE_NONE);
				}
				if (getState() == STATE_EXIT) {
					mHandler.postDelayed(mScrollFade, 50);
				}
			}
		}

		/**
		 * Maps a 0..1 drag position to a list item. The position picks a section, for example 0.5
		 * of 26 sections gives section 13, and the item index is then interpolated across the part
		 * of the range that the section and any empty neighbours share.
		 */
		private void scrollTo(float position) {
			scrollPosition = position;
			int count = mList.getCount();
			
			// Positions within an eighth of one item's share of the range from a section's start
			// snap to its first item.
			final float fThreshold = (1.0f / count) / 8;
			Object[] sections = mSections;
			String text = null;
			int sectionIndex=-1;
			if (sections != null && sections.length > 1) {
				final int nSections = sections.length;
				int section = (int) (nSections * position);
				if (section >= nSections) {
					section = nSections - 1;
				}
				final int exactSection = section;
				sectionIndex = section;
				final SectionIndexer baseIndexer = mSectionIndexer;
				int index = baseIndexer.getPositionForSection(section);

				// Given the expected section and index, the following code will
				// try to account for missing sections (no names starting with..)
				// It will compute the scroll space of surrounding empty sections
				// and interpolate the currently visible letter's range across the
				// available space, so that there is always some list movement while
				// the fastscrollbar is dragged.

				int nextIndex = count;
				int prevIndex = index;
				int prevSection = section;
				int nextSection = section + 1;

				// Assume the next section is unique
				if (section < nSections - 1) {
					nextIndex = baseIndexer.getPositionForSection(section + 1);
				}

				// Find the previous index if we're slicing the previous section
				if (nextIndex == index) {
					// Non-existent letter
					while (section > 0) {
						section--;
						prevIndex = baseIndexer.getPositionForSection(section);
						if (prevIndex != index) {
							prevSection = section;
							sectionIndex = section;
							break;
						} else if (section == 0) {
							sectionIndex = 0;
							break;
						}
					}
				}
				// Find the next index, in case the assumed next index is not
				// unique. For instance, if there is no P, then request for P's
				// position actually returns Q's. So we need to look ahead to make
				// sure that there is really a Q at Q's position. If not, move
				// further down...
				int nextNextSection = nextSection + 1;
				while (nextNextSection < nSections
						&& baseIndexer.getPositionForSection(nextNextSection) == nextIndex) {
					nextNextSection++;
					nextSection++;
				}

				// Compute the beginning and ending scroll range percentage of the
				// currently visible section. This could be equal to or greater than
				// (fThreshold, 1 - fThreshold)

				final float fPrev = (float) prevSection / nSections;
				final float fNext = (float) nextSection / nSections;

				if (prevSection == exactSection && position - fPrev < fThreshold) {
					index = prevIndex;
				} else {
					// With prevSection 13 at item 200, nextSection 14 at item 220, 26 sections and
					// position 0.52, fPrev=0.5 and fNext=0.5385, so the index is 200 +
					// (int)(20*0.52) = 210.
					index = prevIndex + (int) ((nextIndex - prevIndex)
							* (position - fPrev) / (fNext - fPrev));
				}

				// Don't overflow
				if (index > count - 1)
					index = count - 1;

				if (mList instanceof ExpandableListView) {
					ExpandableListView expList = (ExpandableListView) mList;
					expList.setSelectionFromTop(expList
							.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(mListOffset + index)),0);
				} else if (mList instanceof ListView) {
					((ListView) mList).setSelectionFromTop(mListOffset + index, 0);
				} else {
					mList.setSelection(mListOffset + index);
				}
			} else {
				// Without usable sections the position maps straight onto the item count.
				int index = (int) (count * position);
				if (mList instanceof ExpandableListView) {
					ExpandableListView expList = (ExpandableListView) mList;
					expList.setSelectionFromTop(expList
							.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(mListOffset + index)),0);
				} else if (mList instanceof ListView) {
					((ListView) mList).setSelectionFromTop(mListOffset + index, 0);
				} else {
					mList.setSelection(mListOffset + index);
				}
			}
			// sectionIndex stays -1 when there is at most one section, which hides the overlay; a
			// single blank label hides it too.
			if (sectionIndex >= 0) {
				text = sections[sectionIndex].toString();
				mSectionText = text;
				mDrawOverlay = (text.length() != 1 ||
						text.charAt(0) != ' ') && sectionIndex < sections.length;
			} else {
				mDrawOverlay = false;
			}
		}

		private void cancelFling() {
			// Cancel the list fling
			MotionEvent cancelFling = MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_CANCEL, 0, 0, 0);
			// A synthetic ACTION_CANCEL stops any fling in progress. recycle returns the event to
			// the pool once the list has handled it.
			mList.onTouchEvent(cancelFling);
			cancelFling.recycle();
		}

		boolean onInterceptTouchEvent(MotionEvent ev) {
			getSectionIndexer();
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// A press inside the strip is claimed only when the list counts as long, so short
				// lists keep all their touches.
				if (isPointInside(ev.getX(), ev.getY())) {
					getSectionsFromIndexer();
					if (isFastScrollable()) {
						setState(STATE_DRAGGING);
						return true;
					}
				}
			}
			return false;
		}

		boolean onTouchEvent(MotionEvent me) {
			// A touch in the strip wakes a hidden strip when there is more than one section.
			// Setting VISIBLE before the post keeps the new 500 ms fade from being removed.
			if (mState == STATE_NONE) {
				getSectionIndexer();
				if (scrollbarBounds.contains(me.getX(), me.getY())	&& getSections().length > 1) {
					setState(STATE_VISIBLE);
					mHandler.removeCallbacks(mScrollFade);
					mHandler.postDelayed(mScrollFade, 500);
				} else {
					return false; // let item click handler handle
				}
			}
			final int action = me.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (isPointInside(me.getX(), me.getY())
						&& getSections().length > 1) {
					mHandler.removeCallbacks(mScrollFade);
					mHandler.postDelayed(mScrollFade, 500);
					// setState(STATE_DRAGGING) runs after the post and removes that fade again, so
					// no fade is pending while the drag lasts.
					setState(STATE_DRAGGING);

					getSectionsFromIndexer();
					cancelFling();
					return true;
				}
			} else if (action == MotionEvent.ACTION_UP
					// cancelFling sends its cancel, with event time 0, through the list while a
					// drag starts, so that one is not taken as the end of the drag.
					|| (action == MotionEvent.ACTION_CANCEL && me.getEventTime() != 0)) {
				// Ending a drag returns to VISIBLE and starts the fade after 50 ms.
				if (mState == STATE_DRAGGING) {
					setState(STATE_VISIBLE);
					mHandler.removeCallbacks(mScrollFade);
					mHandler.postDelayed(mScrollFade, 50);
					return true;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (mState == STATE_DRAGGING) {
					// The finger marks the centre of a row, and the top of the row is clamped to
					// [0, height - row].
					int y = (int) me.getY() - (mLegendTextHeight/2);
					final int viewHeight = mList.getHeight();

					if (y < 0) {
						y = 0;
					} else if ((y+mLegendTextHeight) > viewHeight) {
						y = viewHeight - mLegendTextHeight;
					}
					// Moves under 2 px are ignored, which keeps jitter from reselecting the list.
					if (Math.abs(mThumbY - y) < 2) {
						return true;
					}
					mThumbY = y;
					// With height 800, row 49 and the finger at 400, y is 375 and the position is
					// 375/751, about 0.499.
					scrollTo(mThumbY/((float)(viewHeight - mLegendTextHeight)));
					return true;
				}
			}
			return false;
		}

		boolean isPointInside(float x, float y) {
			return scrollbarBounds.contains(x, y);
		}
	}
