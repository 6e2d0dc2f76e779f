package com.jalrora.eminemluckyyou;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image to its drawable's aspect ratio. The available space can be capped by a scaled
 * ancestor named by anchorViewId.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int anchorViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyle, 0);
	
		// Read a bitmask of flags: 1 = fit image width, 2 = fit image height
		int fitFlags = a.getInt(0, 0);
		// Flags combine: a value of 3 sets both fitWidth and fitHeight, which makes both
		// dimensions act as maximums.
		fitWidth = ((fitFlags & 1) == 1);
		fitHeight = ((fitFlags & 2) == 2);
		
		// Get the ID of the anchor view whose width (multiplied by widthRatio) or
		// height (multiplied by heightRatio) limits the available size when either
		// ratio differs from 1
		anchorViewId = a.getResourceId(2, -1);
		
		// Get the fraction of the anchor view width that will be used if the calculated width is larger. If
		// anchor view ID is invalid then these values are ignored
		widthRatio = a.getFloat(3, 1f);

		// Get the fraction of the anchor view height that will be used if the calculated height is larger
		heightRatio = a.getFloat(1, 1f);
	
		a.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();		
		// Available space excludes padding. Padding is added back when the EXACTLY specs are
		// built, so the content keeps the drawable's ratio.
		double availW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double availH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		if (anchorViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			// Try to find the anchor view by traversing up parents. Stop at first match
			// and reduce the available width/height if the anchor's scaled size is less
			View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
			while (parent != null) {
				if (parent.getId() == anchorViewId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						// An explicit layout size wins over the measured one. Example: anchor
						// width 400, widthRatio 0.5, paddingW 20 gives 400*0.5-20 = 180.
						final double anchorWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio - paddingW;
						final double anchorHeight = (layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight()) * heightRatio - paddingH;
						
						// If anchor width/height are valid, and less than available width/height, then limit to anchor values
						if (anchorWidth > 0 && availW > anchorWidth) {
							availW = anchorWidth;
						}
						if (anchorHeight > 0 && availH > anchorHeight) {
							availH = anchorHeight;
						}						
					}
					// The search stops at the first ancestor whose id matches, even if that
					// ancestor has no layout params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
	
    	Drawable drawable = this.getDrawable();
    	if (drawable != null) {
	    	if (fitWidth && fitHeight) {
	    		double drawableW = drawable.getIntrinsicWidth();
	    		double drawableH = drawable.getIntrinsicHeight();
	    		
	    		// Drawables with no intrinsic size report -1, so a size of 0 or less falls back to
	    		// default measuring.
	    		if (drawableW > 0f && drawableH > 0f) {
	    			// Both width and height are treated as the maximum
		    		final double scale = Math.min(Math.abs(availW / drawableW), Math.abs(availH / drawableH));
		    		super.onMeasure(
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + (drawableW * scale)) + paddingW, MeasureSpec.EXACTLY), 
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + (drawableH * scale)) + paddingH, MeasureSpec.EXACTLY));
	    		}
	    		else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	}
	    	else if (fitWidth) {
	    		// Width is the maximum
	    		double drawableW = drawable.getIntrinsicWidth();
	    		if (drawableW > 0f) {
		    		final double drawableH = drawable.getIntrinsicHeight();
		    		// The height is derived from the width. Example: availW 300 with a 600x200
		    		// drawable gives 300*200/600 = 100, plus paddingH.
		    		super.onMeasure(
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + availW) + paddingW, widthMode), 
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + (availW * drawableH / drawableW)) + paddingH, MeasureSpec.EXACTLY));
	    		}
	    		else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	}
	    	else if (fitHeight) {
	    		// Height is the maximum
	    		double drawableH = drawable.getIntrinsicHeight();
	    		if (drawableH > 0f) {
		    		final double drawableW = drawable.getIntrinsicWidth();
		    		super.onMeasure(
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + (availH * drawableW / drawableH)) + paddingW, MeasureSpec.EXACTLY), 
		    				MeasureSpec.makeMeasureSpec((int)(0.5 + availH) + paddingH, heightMode));
	    		}
	    		else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	}
	    	else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
    	}
    	else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
