/*
 * Draws a single-line trail of string crumbs separated by a ">" spacer, and reports which crumb
 * was tapped to a listener by its index. Long crumbs are cut short with an ellipsis, and the trail
 * is right-aligned when it still does not fit. Any change to the crumbs, text size or view size
 * clears the cached layouts through invalidateCrumbs. The next onDraw then rebuilds them with
 * refreshLayout, which lays out the full list and also the list without its last crumb. When
 * setTransitionOffset is below 1.0, onDraw blends the two layouts so the last crumb slides in from
 * past the right edge. The crumbs themselves are saved and restored through a Bundle.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatTextView;

import com.daltevo.common.Utility;

import java.util.ArrayList;

public class BreadCrumbView extends View {

	/**
	 * Distance, in MotionEvent coordinate units, that a press may move from its down point and
	 * still count as a tap.
	 */
	static final int TOUCH_SLOP = 15;
	static final int IDLE_TOUCH_STATE = 0;
	static final int DOWN_TOUCH_STATE = 1;
	

	private static final String ELLIPSIS_TEXT = "\u2026";
	private static final String SPACER_TEXT = "  >  ";

	/**
	 * Default colors and text appearance, replaced in init by any matching styled attributes.
	 */
	private int mTextColor = 0xff224894;
	private int mSpacerColor = 0xff202020;
	private int mTextAppearance = R.style.TextAppearance_AppCompat_Caption;

	private String[] crumbs = new String[0];

	private Paint transparentPaint;

	private TextPaint mTextPaint;
	private TextPaint mSpacerPaint;

	/**
	 * At exactly 1.0 onDraw uses displaySegments directly; any other value makes it blend
	 * previousSegments (weight 1 - offset) with displaySegments (weight offset).
	 */
	private float transitionOffset = 1.0f;
	/**
	 * When set and there are at least two crumbs, layoutSegments marks the first crumb invisible,
	 * so it takes no space and cannot be hit.
	 */
	private boolean collapsFirstItem;

	/**
	 * Layout of all crumbs but the last, plus a faded copy of the last one placed past the right
	 * edge, so its indices line up with displaySegments.
	 */
	private ArrayList<DisplaySegment> previousSegments;
	/**
	 * Null means the layout is stale and onDraw must call refreshLayout before drawing or hit
	 * testing can find anything.
	 */
	private ArrayList<DisplaySegment> displaySegments = new ArrayList<>();
	private ArrayList<DisplaySegment> blendedSegments;

	private OnItemSelectedListener itemSelectedListener;

	private float [] textWidths;
	
	ArrayList<DisplaySegment> previousDisplaySegments = new ArrayList<>();
	

	/**
	 * Content rectangle inside the padding, recomputed at the start of every onDraw and then used
	 * for layout.
	 */
	Rect rcBounds = new Rect();
	int touchState;
	PointF touchStartPoint;


	
	public interface OnItemSelectedListener {
		public void onItemSelected( int position );
	};


	public BreadCrumbView(Context context) {
		super(context);
		init(null, 0);
	}

	public BreadCrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public BreadCrumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	/**
	 * Both paints get the new size, and the layouts are cleared because every measured width
	 * depends on it.
	 */
	public void setTextSize( float textSize ) {
		mTextPaint.setTextSize(textSize);
		mSpacerPaint.setTextSize(textSize);
		invalidateCrumbs();
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, com.daltevo.netcaster.R.styleable.BreadCrumbView, defStyle, 0);


		// Styleable indices 2, 0 and 1 are read into text color, spacer color and text appearance,
		// keeping the defaults when an attribute is absent.
		mTextColor = a.getColor(2,
				mTextColor);
		mSpacerColor = a.getColor(0,
				mSpacerColor);
		mTextAppearance = a.getResourceId(1,
				mTextAppearance);

		a.recycle();


		// Set up a default TextPaint object
		AppCompatTextView textView = new AppCompatTextView(getContext());
		// A throwaway text view resolves the typeface and text size of the chosen appearance,
		// which both paints then copy.
		textView.setTextAppearance( getContext(), mTextAppearance );
		Typeface typeface = textView.getTypeface();
		transparentPaint = new Paint( 0 );
		transparentPaint.setColor(0x00E00000);
		
		typeface = textView.getTypeface();
		
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTypeface( typeface );
		mTextPaint.setTextSize(textView.getTextSize());
		mTextPaint.setColor(mTextColor);

		mSpacerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mSpacerPaint.setTypeface( typeface );
		mSpacerPaint.setTextSize(textView.getTextSize());
		mSpacerPaint.setColor(mSpacerColor);
		
		// Any layout change clears the segments so they are laid out again against the new width.
		addOnLayoutChangeListener( new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
			
				invalidateCrumbs();
			}
		});

	}



	



	public String[] getCrumbs() {
		return crumbs;
	}



	/**
	 * A null argument becomes an empty array, and the layout is cleared only when
	 * Utility.compareStringArray reports a difference; the array is kept by reference.
	 */
	public void setCrumbs(String [] crumbs ) {
		if ( crumbs == null ) {
			crumbs = new String[0];
		}
		if ( !Utility.compareStringArray(crumbs, this.crumbs ) ) {
			this.crumbs = crumbs;
			invalidateCrumbs();
		}
	}

	/**
	 * Dropping displaySegments is what makes onDraw rebuild all three lists; invalidate schedules
	 * that draw.
	 */
	private void invalidateCrumbs() {
		previousDisplaySegments =  null;
		displaySegments = null;
		blendedSegments = null;
		invalidate();
	}


	/**
	 * Only a redraw is needed, because blending is recomputed from the cached layouts inside
	 * onDraw.
	 */
	public void setTransitionOffset( float offset ) {
		if ( transitionOffset != offset ) {
			transitionOffset = offset;
			invalidate();
		}
	}

	public void setCollapsFirstItem( boolean collaps ) {
		if ( collapsFirstItem != collaps ) {
			invalidateCrumbs();
			collapsFirstItem = collaps;
		}
	}

	public boolean getCollapsFirstItem() { return collapsFirstItem; }

	






	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is the sum of every segment's full, untruncated text width plus one spacer
		// between neighbours. For example, widths 40, 60 and 50 with a 20 spacer give 190 plus
		// padding. Before any layout exists, only padding counts.
		float spacerWidth = mTextPaint.measureText(SPACER_TEXT);

		float textWidth = 0;
		float height = mTextPaint.descent() - mTextPaint.ascent();

		if ( displaySegments != null ) {
			boolean first = true;
			for( DisplaySegment segment : displaySegments ) {
				if ( !first ) {
					textWidth += spacerWidth;
				}
				first = false;
				if ( segment != null && segment.displayText != null ) {
					textWidth += mTextPaint.measureText(segment.displayText);
				}
			}
		}


		float textHeight = height;
		textHeight += (this.getPaddingTop() + this.getPaddingBottom());
		textWidth += (this.getPaddingLeft() + this.getPaddingRight());
		int width = (int)Math.ceil(textWidth);
		int he = (int)Math.ceil(textHeight);
		setMeasuredDimension(clampMeasure(width, widthMeasureSpec), clampMeasure(he, heightMeasureSpec));
	}

	/**
	 * EXACTLY returns the spec size and AT_MOST caps the wanted size, so 190 under AT_MOST 150
	 * gives 150; UNSPECIFIED keeps the wanted value.
	 */
	private static int clampMeasure( int val, int measure ) {
		int mode = MeasureSpec.getMode(measure);
		int size = MeasureSpec.getSize(measure);
		switch( mode ) {
		case MeasureSpec.EXACTLY: return size;
		case MeasureSpec.AT_MOST: return Math.min( val, size );
		default:
			return val;
		}
	}


	public void clearCrumbs() {
		if ( crumbs.length != 0 ) {
			crumbs = new String[0];
			invalidateCrumbs();
		}
	}


	/**
	 * Builds an array one longer with the item last; it always clears the layout, even when the
	 * new item equals an existing crumb.
	 */
	public void pushCrumb( String item ) {
		String[] newCr = new String[crumbs.length + 1];
		for( int i = 0; i < crumbs.length; ++i ) {
			newCr[i] = crumbs[i];
		}
		newCr[newCr.length-1] = item;
		crumbs = newCr;
		invalidateCrumbs();
	}

	public void popCrumb(  ) {
		if ( crumbs.length != 0 ) {
			String[] newCr = new String[crumbs.length-1];
			for( int i = 0; i < newCr.length; ++i ) {
				newCr[i] = crumbs[i];
			}
			crumbs = newCr;
			invalidateCrumbs();
		}
	}

	/**
	 * Truncates the trail so that index item becomes the last crumb; with 5 crumbs, item 1 keeps
	 * 2. If item is already last or beyond, nothing changes.
	 */
	public void setCurrentCrumb( int item ) {
		if ( (item+1) < crumbs.length ) {
			String[] newCr = new String[item+1];
			for( int i = 0; i < newCr.length; ++i ) {
				newCr[i] = crumbs[i];
			}
			crumbs = newCr;
			invalidateCrumbs();
		}
	}	


	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState, where "nodes" holds the crumbs and "s"
		// holds the superclass state.
		Bundle b = (Bundle)state;
		setCrumbs( b.getStringArray("nodes") );
		super.onRestoreInstanceState(b.getParcelable("s"));
	}







	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putStringArray("nodes", crumbs);
		Parcelable parcel = super.onSaveInstanceState();
		if ( parcel != null ) {
			b.putParcelable("s", parcel);
		}
		return b;
	}




	/**
	 * Per-crumb geometry for one layout pass. Here left is where the spacer begins, and the text
	 * starts at left + spacerWidth.
	 */
	static private class DisplaySegment {

		/**
		 * The full text of the crumb. When the segment is truncated, ellipsisPoint
		 * marks the end of the displayed characters.
		 */
		public String displayText;

		/**
		 * Zero for the first visible segment and the measured spacer width for the others; onDraw
		 * draws the spacer glyph only when this equals the full width.
		 */
		public float spacerWidth;

		public float left;

		public DisplaySegment( String txt ) {
			displayText = txt;
			// An ellipsisPoint equal to the text length means the crumb is not truncated.
			this.ellipsisPoint = displayText.length();
			visible = true;
			this.alpha = 1.0f;
		}

		public boolean hasEllipsisAtEnd() {
			return ellipsisPoint != displayText.length();
		}

		public boolean visible;

		public DisplaySegment(DisplaySegment copy ) {
			displayText = copy.displayText;
			spacerWidth = copy.spacerWidth;
			left = copy.left;
			visible = copy.visible;
			width = copy.width;
			originalWidth = copy.originalWidth;
			alpha = copy.alpha;
			characterWidths = copy.characterWidths;
			ellipsisPoint = copy.ellipsisPoint;
		}

		/**
		 * Drawn width of the text part, spacer excluded; for a truncated crumb it includes the
		 * ellipsis.
		 */
		public float width;

		public float originalWidth;

		public float alpha;

		/**
		 * Measured lazily once; the copy constructor shares the same array rather than copying it.
		 */
		public float [] characterWidths;

		public int ellipsisPoint;

		public void makeCharacterWidths(TextPaint paint) {
			if ( characterWidths == null ) {
				characterWidths = new float[displayText.length()];
				paint.getTextWidths(displayText, characterWidths);
			}
		}

	};

	/**
	 * An extra copy of the last current segment is placed at bounds.right + width + spacerWidth
	 * with alpha 0. With right 300, width 50 and spacer 20, it sits at 370, so blending slides it
	 * in from off screen while it fades in.
	 */
	private void refreshLayout( Rect bounds ) {
		displaySegments = layoutSegments( bounds, crumbs, crumbs.length );
		previousSegments = layoutSegments( bounds, crumbs, crumbs.length-1 );
		if ( displaySegments.size() != 0 ) {
			DisplaySegment s = new DisplaySegment( displaySegments.get(displaySegments.size()-1) );
			s.left = bounds.right + s.width + s.spacerWidth;				
			s.alpha = 0.0f;
			previousSegments.add(s);
		}


		// blendedSegments starts as copies so that blendSegment can overwrite them in place on
		// every frame.
		blendedSegments = new ArrayList<>( displaySegments.size() );
		for( int i = 0; i < displaySegments.size(); ++i ) {
			blendedSegments.add( new DisplaySegment( displaySegments.get(i)) );
		}
	}

	/**
	 * Layout the segments for the display window and crumbs.
	 * If total segment width <= bounds, place segments left to right, return.
	 * Otherwise segments wider than a third of the bounds are truncated with an ellipsis;
	 * if the segments still overflow, they are aligned to the right edge.
	 */
	private ArrayList<DisplaySegment> layoutSegments( Rect bounds, String[] crumbs, int numCrumbsToLayout ) {
		int left = bounds.left;
		float right = bounds.right;

		// refreshLayout passes length - 1, which is -1 when there are no crumbs.
		if ( numCrumbsToLayout == -1 ) {
			numCrumbsToLayout = 0;
		}

		float spacerWidth = mTextPaint.measureText(SPACER_TEXT);
		float ellipsisWidth = mTextPaint.measureText(ELLIPSIS_TEXT);

		ArrayList<DisplaySegment> results = new ArrayList<>( numCrumbsToLayout );
		float x = left;

		for( int i = 0; i < numCrumbsToLayout; ++i ) {
			results.add( new DisplaySegment( crumbs[i] ) );
		}

		boolean first = true;
		for( int i = 0; i < results.size(); ++i ) {
			DisplaySegment ds = results.get(i);

			if ( i == 0 && results.size() > 1 && collapsFirstItem ) {
				ds.visible = false;
			}
			else {
				ds.visible = true;
				if ( !first ) {
					ds.spacerWidth = spacerWidth;
				}
				first = false;
			} 
			
			// Invisible segments still receive a left position but do not advance x.
			ds.left = x;
			ds.originalWidth = mTextPaint.measureText( ds.displayText );

			if ( ds.visible ) {
				ds.width = ds.originalWidth;
				x += ds.width + ds.spacerWidth;
			}
		}

		float overflow = x - right;

		if ( overflow > 0.0f ) {
			// Only segments wider than a third of the content width are candidates for truncation.
			int maxSegmentWidth = (bounds.right-bounds.left)/3;
			//findes all segments that are greater than the maxSegmentWidth;
			do {
				for( int i = 0; i < results.size(); ++i ) {
					DisplaySegment segment = results.get(i);
					if ( segment.width <= maxSegmentWidth ) continue;
					segment.makeCharacterWidths(mTextPaint);

					// The kept prefix starts as the characters that fit in the third minus spacer
					// and ellipsis. It then grows while the saving would still exceed the
					// overflow. For example, with a third of 100, spacer 20, ellipsis 10 and
					// twenty characters of 10 each (width 200), the prefix starts at 7. With
					// overflow 50 it grows to 13, for width 140, saving 60 and leaving overflow
					// -10.
					int segTextEnd = findEllipsisPoint( segment.characterWidths, maxSegmentWidth - segment.spacerWidth - ellipsisWidth);
					double minWidth = ellipsisWidth + getTextWidth( segment.characterWidths, segTextEnd );
					boolean collapsed = false;
					float widthBak = segment.width;
					while( segTextEnd < segment.displayText.length() ) {
						if ( segment.width - minWidth - segment.characterWidths[segTextEnd] <= overflow ) break;
						minWidth = minWidth + segment.characterWidths[segTextEnd];
						segTextEnd++;
						collapsed = true;
					}
					// If the kept prefix grew to the whole text, this segment is left as is and the
					// loop over segments ends.
					if ( segTextEnd < segment.displayText.length() ) {
						overflow = (float)(overflow - (segment.width - minWidth));
						segment.width = (float)minWidth;
						segment.ellipsisPoint = segTextEnd;
					}
					else {
						break;
					}
					// Residue below 0.05 is treated as a fit so float error does not force right
					// alignment.
					if ( overflow < 0.05 ) {
						overflow = 0.0f;
						break;
					}
				}
				// The do/while(false) runs once, and break leaves the block.
				break;
			} while( false );

			// Still too wide: visible segments are stacked leftward from the right edge, so
			// leading ones may get a negative left, which onDraw handles.
			if ( overflow > 0.0f ) {
				float r = right;
				for( int i = results.size()-1; i >= 0; --i ) {
					DisplaySegment ds = results.get(i);
					if ( ds.visible ) {
						r -= ds.width + ds.spacerWidth;
						ds.left = r;
					}
				}
				return results;
			}
		}

		// Everything fits after truncation, so the visible segments are packed again from the left
		// using their new widths.
		x = bounds.left;
		for ( int i = 0; i < results.size(); ++i ) {
			DisplaySegment seg = results.get(i);
			if ( seg.visible ) {
				seg.left = x;
				x += seg.spacerWidth + seg.width;
				// A segment whose text and spacer both measure zero, such as an empty first crumb,
				// becomes invisible.
				seg.visible = (seg.spacerWidth + seg.width) != 0;
			}
		}

		return results;
	}

	private double getTextWidth(float[] characterWidths, int segTextEnd) {
		double minWidth = 0;
		for( int i = 0; i < segTextEnd; ++i ) {
			minWidth = minWidth + characterWidths[i];
		}
		return (float)minWidth;
	}

	/**
	 * Returns how many leading characters fit within maxWidth in total; it returns the full length
	 * when all of them fit and 0 when maxWidth is negative.
	 */
	private int findEllipsisPoint(float[] characterWidths, float maxWidth ) {
		int i = 0;
		double x = 0;
		while( i < characterWidths.length ) {
			x += characterWidths[i];
			if ( x > maxWidth ) break;
			i++;
		}
		return i;
	}

	@Override
	public void onDraw(Canvas canvas) {
		rcBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		if ( displaySegments == null ) {
			refreshLayout( rcBounds );
		}

		ArrayList<DisplaySegment> drawSegments;
		if ( transitionOffset == 1.0 ) {
			drawSegments = displaySegments;
		}
		else {
			blendSegments( transitionOffset);
			drawSegments = blendedSegments;
		}

		canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), transparentPaint);
		
		if ( drawSegments == null ) {
			return;
		}

		float spacerWidth = mTextPaint.measureText(SPACER_TEXT);
		float ellipsisWidth = mTextPaint.measureText(ELLIPSIS_TEXT);
		// Centers the text line vertically: with ascent -12, descent 4, top 0 and height 24, the
		// baseline is 0 + 12 + (24 - 16) / 2 = 16.
		float baseLine = rcBounds.top - mTextPaint.ascent() + (rcBounds.height() - (mTextPaint.descent() - mTextPaint.ascent())) / 2.0f;

		for( int i = 0; i < drawSegments.size(); ++i ) {
			DisplaySegment segment = drawSegments.get(i);

			if ( segment == null || !segment.visible ) continue;
			boolean needsAlpha = segment.alpha != 1.0f;
			// The segment's alpha is applied to both shared paints and reset to opaque at the end
			// of the iteration, so later segments are not affected.
			if ( needsAlpha ) {
				mSpacerPaint.setAlpha((int)(segment.alpha*255.0f));
				mTextPaint.setAlpha((int)(segment.alpha*255.0f));
			}

			// The segment starts left of the view. If its spacer area still has room, an ellipsis
			// replaces the spacer. Otherwise leading characters are skipped until an ellipsis fits
			// at the left, and the rest is drawn from there.
			if ( segment.left < 0.0f ) {
				do {
					if ( segment.left + segment.spacerWidth > ellipsisWidth ) {
						canvas.drawText(ELLIPSIS_TEXT, segment.left + segment.spacerWidth - ellipsisWidth, baseLine, mSpacerPaint);
						canvas.drawText(segment.displayText, 0, segment.ellipsisPoint, segment.left + segment.spacerWidth, baseLine, mTextPaint);
						if ( segment.hasEllipsisAtEnd() ) {
							canvas.drawText(ELLIPSIS_TEXT, segment.left + segment.spacerWidth + segment.width - ellipsisWidth, baseLine, mTextPaint);
						}
						break;
					}
					segment.makeCharacterWidths(mTextPaint);
					int textStart = 0;
					double x = segment.left + segment.spacerWidth;
					while( x < ellipsisWidth && textStart != segment.ellipsisPoint ) {
						x += segment.characterWidths[textStart++];
					}
					if ( textStart != segment.ellipsisPoint ) {
						canvas.drawText(ELLIPSIS_TEXT, (float)(x-ellipsisWidth), baseLine, mTextPaint );
					}
					drawEllipsisText(canvas, segment, baseLine, textStart, ellipsisWidth);
				} while( false );
			}
			else {
				// Blended, fractional spacer widths do not match, so the ">" glyph is drawn only
				// at full width.
				if ( segment.spacerWidth == spacerWidth ) {
					canvas.drawText(SPACER_TEXT, segment.left, baseLine, mSpacerPaint);
				}
				String displayText = segment.displayText;
				if ( segment.hasEllipsisAtEnd() ) {
					drawEllipsisText(canvas, segment, baseLine, 0, ellipsisWidth);
				}
				else {
					canvas.drawText(displayText, 0, segment.ellipsisPoint, segment.left + segment.spacerWidth, baseLine, mTextPaint);
				}
			}
			if ( needsAlpha ) {
				mSpacerPaint.setAlpha(0xff);
				mTextPaint.setAlpha(0xff);
			}
		}
	}

	/**
	 * x is advanced past the skipped characters. A trailing ellipsis is needed only when the
	 * remaining text is wider than segment.width, in which case the text stops at the first
	 * character that overflows segment.width minus the ellipsis.
	 */
	private void drawEllipsisText(Canvas canvas, DisplaySegment segment, float baseLine, int textStart, float ellipsisWidth) {
		double x;
		x = segment.left + segment.spacerWidth;
		segment.makeCharacterWidths(mTextPaint);
		double minWidth = 0;
		for( int i = 0; i < textStart; ++i ) {
			minWidth += segment.characterWidths[i];
			x+=segment.characterWidths[i];
		}
		boolean ellipsisAtEnd = true;
		double maxWidth = minWidth;
		for( int i = textStart; i < segment.displayText.length(); ++i ) {
			maxWidth += segment.characterWidths[i];
		}
		// The .001 tolerance keeps float rounding from adding an ellipsis to text that fits.
		if ( maxWidth-.001 <= segment.width ) ellipsisAtEnd = false;

		float containerWidth = (ellipsisAtEnd) ? segment.width - ellipsisWidth : segment.width;
		int segmentEndIndex = segment.displayText.length();
		if ( ellipsisAtEnd ) {
			for( int i = textStart; i < segment.displayText.length(); ++i ) {
				minWidth += segment.characterWidths[i];
				if ( minWidth > containerWidth ) {
					segmentEndIndex = i;
					break;
				}
			}
		}

		canvas.drawText(segment.displayText, textStart, segmentEndIndex, (float)x, baseLine, mTextPaint );
		if ( ellipsisAtEnd && (textStart == 0 || textStart != segmentEndIndex )  )
		canvas.drawText(ELLIPSIS_TEXT, segment.left + segment.spacerWidth + segment.width - ellipsisWidth, baseLine, mTextPaint );
	}



	/**
	 * Pairs entries by index; refreshLayout makes previousSegments as long as displaySegments.
	 */
	private void blendSegments( float transitionOffset) {
		for( int i = 0; i < displaySegments.size(); ++i ) {
			DisplaySegment seg1 = previousSegments.get(i);
			DisplaySegment seg2 = displaySegments.get(i);
			DisplaySegment segBl = blendedSegments.get(i);
			blendSegment( transitionOffset, seg1, seg2, segBl );
		}
	}



	/**
	 * If both are visible, geometry and alpha are interpolated and the shorter ellipsisPoint is
	 * kept. If only one is visible, its geometry is used and it fades through visibleBlend. If
	 * neither is visible, the result stays hidden.
	 */
	private void blendSegment(float offset, DisplaySegment segPrevious, DisplaySegment segCurrent, DisplaySegment segmentFinal) {
		if ( segPrevious.visible && segCurrent.visible ) {
			segmentFinal.visible = true;
			segmentFinal.spacerWidth = blend( offset, segPrevious.spacerWidth, segCurrent.spacerWidth );
			segmentFinal.width = blend( offset, segPrevious.width, segCurrent.width );
			segmentFinal.left = blend(offset, segPrevious.left, segCurrent.left);
			segmentFinal.ellipsisPoint = Math.min( segPrevious.ellipsisPoint, segCurrent.ellipsisPoint );
			segmentFinal.alpha = blend( offset, segPrevious.alpha, segCurrent.alpha );
		}
		else if ( segPrevious.visible != segCurrent.visible ) {
			float alpha;
			DisplaySegment seg;
			if ( segPrevious.visible ) {
				alpha = visibleBlend( 1.0f - offset );
				seg = segPrevious;
			}
			else {
				alpha = visibleBlend( offset );
				seg = segCurrent;
			}
			segmentFinal.visible = true;
			segmentFinal.alpha = alpha;

			segmentFinal.width = seg.width;
			segmentFinal.spacerWidth = seg.spacerWidth;
			segmentFinal.left = seg.left;
			segmentFinal.ellipsisPoint = seg.ellipsisPoint;
		}
		else {
			segmentFinal.visible = false;
			return;
		}
	}
	
	private float blendAlpha( float offset, float v1, float v2 ) {
		if ( v1 == 1.0f && v2 == 1.0f ) return 1.0f;
		float val = 0.0f;
		if ( v1 == 0.0f  ) {
			val = offset * offset;
			val = blend(val, 0.0f, v2);
		}
		else {
			val = 1.0f - ((1.0f-offset) * (1.0f-offset));
			val = blend( val, v1, 0.0f ); 
		}
		if ( val > 1.0f ) val = 1.0f;
		if ( val < 0.0f ) val = 0.0f;
		return val;
		
	}

	/**
	 * Linear blend betweent two values.  a * (1.0f - x) + b * x.  x = [0,1]
	 * The result is clamped to the range of the two values.
	 */
	private float blend( float off, float val1, float val2 ) {
		float val = (val1 * (1.0f - off)) + (val2*off);
		float min = Math.min(val1, val2);
		float max = Math.max(val1, val2);
		if ( val > max ) val = max;
		if ( val < min ) val = min;
		return val;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {


		// ACTION_DOWN claims the gesture only over a crumb, and returning true keeps further
		// events coming. Selection uses the crumb under the lift point. Moving by (10, 12), a
		// length of about 15.6, exceeds the slop and drops the tap.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if ( touchState != IDLE_TOUCH_STATE ) break;
			PointF ptCurr = new PointF(event.getX(0), event.getY(0));
			int hitItem = getCrumbAtPoint( ptCurr );
			if ( hitItem != -1 ) {
				touchStartPoint = ptCurr;
				touchState = DOWN_TOUCH_STATE;
				return true;
			}
			break;
		// Resetting to idle makes the fall-through into ACTION_MOVE exit at its state check.
		case MotionEvent.ACTION_CANCEL:
			touchState = IDLE_TOUCH_STATE;
		case MotionEvent.ACTION_MOVE:
			if ( touchState != DOWN_TOUCH_STATE ) break;
			ptCurr = new PointF(event.getX(0), event.getY(0));
			PointF ptDelta = new PointF(ptCurr.x - touchStartPoint.x, ptCurr.y - touchStartPoint.y);
			double len = ptDelta.length();
			if ( len > TOUCH_SLOP ) {
				touchState = IDLE_TOUCH_STATE;
			}
			break;
		case MotionEvent.ACTION_UP:
			if ( touchState != DOWN_TOUCH_STATE ) break;
			touchState = IDLE_TOUCH_STATE;
			PointF ptPoint = new PointF(event.getX(0), event.getY(0));
			hitItem = getCrumbAtPoint( ptPoint );
			if ( hitItem != -1 ) {
				dispatchItemSelected( hitItem );
				return true;
			}
			break;
		default:
			break;
		}
		return false;
		
	}

	/**
	 * Based on the laid-out segments, so it is false until the first draw has built them.
	 */
	public boolean canGoUp() {
		return displaySegments != null && displaySegments.size() > 1;
	}

	/**
	 * Only reports the second-to-last index to the listener; changing the crumbs is left to the
	 * listener.
	 */
	public boolean goUp() {
		if ( !canGoUp() ) return false;
		dispatchItemSelected(displaySegments.size()-2);
		return true;
	}


	private void dispatchItemSelected(int hitItem) {
		if ( itemSelectedListener != null ) {
			itemSelectedListener.onItemSelected(hitItem);
		}
	}



	public void setOnItemSelectedListener( OnItemSelectedListener listener ) {
		itemSelectedListener = listener;
	}



	private int getCrumbAtPoint(PointF ptCurr) {
		if ( displaySegments == null ) return -1;
		if ( ptCurr.y < 0 ) return -1;
		if ( ptCurr.y >= getHeight() ) return -1;
		// Each hit zone extends half a spacer past both sides of the text, so a 20 spacer widens
		// it by 10 on each side.
		int spacerHalf = (int)(mTextPaint.measureText(SPACER_TEXT) / 2.0f );
		for( int i = 0; i < displaySegments.size(); ++i ) {
			DisplaySegment segment = displaySegments.get(i);
			if ( !segment.visible ) continue;
			if ( ptCurr.x < segment.left - spacerHalf  ) continue;
			if ( ptCurr.x >= segment.left + segment.width + spacerHalf  ) continue;
			return i;
		}
		return -1;
	}


	
	/**
	 * Returns 0 below 0.9 and then ramps linearly over the last tenth, so 0.95 gives 0.5.
	 */
	private float visibleBlend( float alpha ) {
		if ( alpha < 0.9f ) return 0.0f;
		alpha = (alpha - 0.9f) * 10.0f;
		if ( alpha > 1.0f ) alpha = 1.0f;
		if ( alpha < 0.0f ) alpha = 0.0f;
		return alpha;
	}
}
