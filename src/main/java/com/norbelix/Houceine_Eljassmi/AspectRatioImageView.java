/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads the styled attributes into final fields once.
 * onMeasure then derives a maximum content box from the incoming specs minus padding, and may
 * shrink it against the ancestor. It chooses one of three sizing modes from the flags, or falls
 * back to ImageView's own measuring.
 */
package com.norbelix.Houceine_Eljassmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 1 of aspectFlags: the width is taken as given and the height follows the drawable's
	 * ratio. When both bits are set, the drawable is instead fitted inside the box.
	 */
	private final boolean heightFromWidth;
	/**
	 * Bit 2 of aspectFlags: the height is taken as given and the width follows the drawable's
	 * ratio. A flags value of 3 sets both bits.
	 */
	private final boolean widthFromHeight;
	
	/**
	 * Resource id of the ancestor whose size caps this view, or -1 when the attribute is absent.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of the ancestor's width and height. The ancestor cap is applied only when at least
	 * one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}    
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The TypedArray must be recycled once the values are copied out. All fields are read
		// before the recycle call.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        a.recycle();
	}
	
	@Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingLeftAndRight = getPaddingLeft() + getPaddingRight();
		final int paddingTopAndBottom = getPaddingTop() + getPaddingBottom();
		// Content-box limits. In UNSPECIFIED mode the spec size can be 0, which leaves little or
		// no room unless the ancestor cap raises nothing; the cap can only lower these values.
		double maxWidth = widthSize - paddingLeftAndRight;
		double maxHeight = heightSize - paddingTopAndBottom;
		
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)getParent();
			// Walks up the parents until the id matches. The walk stops at the first match or at
			// the root.
			while (parent != null)         {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double parentMaxWidth, parentMaxHeight;
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: width 400, widthRatio 0.5 and padding 20 give 180.
						if (params.width > 0) {
							parentMaxWidth = params.width * widthRatio - paddingLeftAndRight;
						} else {
							parentMaxWidth = parent.getMeasuredWidth() * widthRatio - paddingLeftAndRight;
						}
						if (params.height > 0) {
							parentMaxHeight = params.height * heightRatio - paddingTopAndBottom;
						} else {
							parentMaxHeight = parent.getMeasuredHeight() * heightRatio - paddingTopAndBottom;
						}
						// The cap only narrows the limits; non-positive results, such as an
						// unmeasured ancestor, are ignored.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
							maxWidth = parentMaxWidth;
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
							maxHeight = parentMaxHeight;
					}   
					break;
				}   
				parent = (View)parent.getParent();
			}   
		}   
		
        Drawable d = getDrawable();
        
		if (d != null) {
			if(heightFromWidth && widthFromHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring.
				if(w > 0 && h > 0){
					// Uses the smaller scale so both sides fit. Example: a 300x200 box and a
					// 100x50 drawable give min(3, 4) = 3, so the content is 300x150 plus padding,
					// both EXACTLY.
					double scaleRatio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));                
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * scaleRatio + 0.5) + paddingLeftAndRight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h * scaleRatio + 0.5) + paddingTopAndBottom, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}		
			} else if(heightFromWidth){
				double intrinsicWidth = d.getIntrinsicWidth();
				if(intrinsicWidth > 0){
					// The width keeps the incoming mode; the height is forced. Example: maxWidth
					// 200 and a 100x50 drawable give a content height of 200*50/100 = 100.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxWidth + 0.5) + paddingLeftAndRight, widthMode), MeasureSpec.makeMeasureSpec((int)((maxWidth * d.getIntrinsicHeight() / intrinsicWidth) + 0.5f) + paddingTopAndBottom, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}		
			} else if(widthFromHeight){
				double intrinsicHeight = d.getIntrinsicHeight();
				if(intrinsicHeight > 0){
					// The mirror of the previous case: the height keeps its mode and the width is
					// maxHeight times the drawable's width/height ratio, forced EXACTLY.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((maxHeight * d.getIntrinsicWidth() / intrinsicHeight) + 0.5f) + paddingLeftAndRight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(maxHeight + 0.5) + paddingTopAndBottom, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}		
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
