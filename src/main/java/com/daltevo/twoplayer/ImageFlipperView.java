/*
 * Cross-fades between images by alternating two full-size ImageView children, putting the new
 * drawable into the child at currentImage while the other fades out. After each animated change
 * currentImage is reset to 0, which after bringToFront points at the hidden child, so successive
 * calls swap the two roles. previousImageFading and previousImageVisible decide whether the
 * outgoing child is faded, hidden at once or left to finish its fade. A non-animated change shows
 * the current child directly, with no transition.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

public class ImageFlipperView extends RelativeLayout 
{
	/**
	 * The integer value of the android:scaleType attribute is used as an index into this table.
	 */
	private static final ScaleType[] sScaleTypeArray = 
		{
			ScaleType.MATRIX,
			ScaleType.FIT_XY,
			ScaleType.FIT_START,
			ScaleType.FIT_CENTER,
			ScaleType.FIT_END,
			ScaleType.CENTER,
			ScaleType.CENTER_CROP,
			ScaleType.CENTER_INSIDE
		};

	int currentImage;
	ScaleType scaleType = ScaleType.FIT_CENTER;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	boolean previousImageFading;
	boolean previousImageVisible;
	
	public ImageFlipperView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// When the attribute is absent, -1 keeps FIT_CENTER. The setter runs before initialize, so
		// there are no children yet and only the field changes; addChildImage later copies it to
		// each child.
		int scaleType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "scaleType", -1);
		if (scaleType >= 0)
			setScaleType(sScaleTypeArray[scaleType]);
		
		initialize();
	}

	private void initialize() 
	{
		this.fadeInAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.artwork_fade_in);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.artwork_fade_out);
		this.addChildImage();
		this.addChildImage();
	}
	

	private void addChildImage()
	{
		ImageView childImage = new ImageView(this.getContext());
		childImage.setScaleType(this.getScaleType());
		childImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		super.addView(childImage);
	}

	public ScaleType getScaleType() 
	{
		return this.scaleType;
	}

	public void setScaleType(ScaleType value) 
	{
		this.scaleType = value;
		
		for (int i=0; i<getChildCount(); i++)
		{
			ImageView view = (ImageView)this.getChildAt(i);
	
			view.setScaleType(value);
		}
	}
	
	
	public void setImageBitmap(Bitmap bitmap, boolean animate)
	{
		setImageDrawable(new BitmapDrawable(this.getContext().getResources(), bitmap), animate);
	}
	
	
	public void setImageResource(int resID, boolean animate) 
	{
		Drawable drawable = getContext().getResources().getDrawable(resID);
		// mutate gives this view its own drawable state, so changes to it don't alter other users
		// of the same resource.
		drawable.mutate();
		setImageDrawable(drawable, animate);
	}
	
	
	public void setImageDrawable(Drawable drawable, boolean animate) 
	{
		if (animate)
		{
			final ImageView previousImageView = this.getPreviousImage();
			
			// While a fade-out is still running the outgoing child is left alone; its end listener
			// hides it and drops its drawable.
			if (!this.previousImageFading)
			{
				if (this.previousImageVisible)
				{
					this.fadeOutAnimation.reset();
					previousImageView.clearAnimation();
					
					this.previousImageFading = true;
					
					AnimationListener listener = new AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							previousImageFading = false;
							previousImageView.setVisibility(View.GONE);
							previousImageView.clearAnimation();
							previousImageView.setImageDrawable(null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) 
						{
						}

						@Override
						public void onAnimationStart(Animation animation) 
						{
						}
					};
					
					this.fadeOutAnimation.setAnimationListener(listener);
					previousImageView.startAnimation(this.fadeOutAnimation);
				}
				else
				{
					// There is nothing visible to fade, for example after a non-animated set, so
					// the other child is simply hidden.
					previousImageView.setVisibility(View.GONE);
				}
			}
			
			final ImageView currentImageView = getCurrentImage();
			// A null drawable hides the current child without changing currentImage, so the same
			// child is reused on the next call.
			if (drawable == null)
			{
				currentImageView.setVisibility(View.GONE);
			}
			else
			{
				previousImageFading = false;
				currentImageView.setImageDrawable(drawable);
				currentImageView.bringToFront();
				currentImageView.clearAnimation();
				this.fadeInAnimation.reset();
	    		
				Animation.AnimationListener fadeInListener = new AnimationListener()
	    			{
						@Override
						public void onAnimationEnd(Animation animation) 
						{
			        		previousImageVisible = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationStart(Animation animation) {}
	    			};
	    		
	    		this.fadeInAnimation.setAnimationListener(fadeInListener);
	    		currentImageView.setVisibility(View.VISIBLE);
				currentImageView.startAnimation(this.fadeInAnimation);

				// Set now as well as when the fade-in ends, so a call arriving mid fade-in fades
				// this child out instead of hiding it abruptly.
				previousImageVisible = true;
				// bringToFront moved the view just shown to the last index, so index 0 is next.
				currentImage = 0;
			}
		}
		else
		{
			ImageView currentImageView = this.getCurrentImage();
			ImageView previousImageView = this.getPreviousImage();

			// With both children stopped and both flags cleared, the next animated call hides the
			// other child instead of fading it.
			previousImageView.clearAnimation();
			currentImageView.clearAnimation();
			
			previousImageView.setVisibility(View.GONE);
			currentImageView.setVisibility(View.VISIBLE);
			currentImageView.setImageDrawable(drawable);
			
			this.previousImageFading = false;
			this.previousImageVisible = false;
		}
	}
	
	
	private ImageView getCurrentImage()
	{
		return (ImageView)this.getChildAt(this.currentImage);
	}
	
	
	private ImageView getPreviousImage()
	{
		// Maps currentImage 0 to index 1 and 1 to index 0, so the two getters return different
		// children.
		return (ImageView)this.getChildAt(this.currentImage == 1 ? 0 : 1);
	}
}
