package com.lanmerix.DrMyles.Munroa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, optionally capped by
 * a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final double heightRatio;
	private final boolean useHeight;
	private final int parentId;
	private final boolean useWidth;
	private final double widthRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit mask: bit 1 fits the width, bit 2 fits the height, and 3 fits both.
		// A missing attribute reads as 0, so neither flag is set and normal measuring applies.
		useWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		useHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// View.NO_ID means no ancestor is consulted; onMeasure checks this value before walking the
		// parent chain.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();
		// The content space is the spec size minus padding. The spec mode is never consulted, so
		// an UNSPECIFIED spec still contributes its size.
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;

		// Honor our parent's size, if we have one, and we've been asked to do so.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent viewParent = getParent();
			// Only the first ancestor whose id matches is used. The walk stops there or when the
			// chain ends.
			while (viewParent != null) {
				final View parentView = (View)viewParent;
				if (parentView.getId() == parentId) {
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// Use the parent's explicit size if set, otherwise its measured size.
						final double parentMaxWidth = ((lp.width > 0) ? lp.width : parentView.getMeasuredWidth()) * widthRatio - widthPadding;
						final double parentMaxHeight = ((lp.height > 0) ? lp.height : parentView.getMeasuredHeight()) * heightRatio - heightPadding;

						// Ignore negative widths and heights.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}

						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}
					break;
				}
				viewParent = parentView.getParent();
			}
		}

		final Drawable imageDrawable = getDrawable();
		if (imageDrawable != null) {
			if (useWidth && useHeight) {
				// Constrain to both the set height and width ratios.
				final double imageHeight = imageDrawable.getIntrinsicHeight();
				final double imageWidth = imageDrawable.getIntrinsicWidth();
				if (imageWidth > 0 && imageHeight > 0) {
					// With a 300x200 space and a 600x300 image, the scale is min(0.5, 0.667) =
					// 0.5, giving 300x150 plus padding. Adding 0.5 before the int cast rounds to
					// the nearest pixel.
					final double scale = Math.min(Math.abs(maxWidth / imageWidth), Math.abs(maxHeight / imageHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(imageWidth * scale + 0.5) + widthPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(imageHeight * scale + 0.5) + heightPadding, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables without an intrinsic size report -1, so they fall back to default
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useWidth) {
				// Constrain using the set width ratio.
				final double imageWidth = imageDrawable.getIntrinsicWidth();
				if (imageWidth > 0) {
					// The width spec is passed through unchanged. With maxWidth 300 and a 600x300
					// image, the height is 150 plus padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int)(0.5 + maxWidth * imageDrawable.getIntrinsicHeight() / imageWidth) + heightPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeight) {
				// Constrain using the set height ratio.
				final double imageHeight = imageDrawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int)(0.5 + maxHeight * imageDrawable.getIntrinsicWidth() / imageHeight) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// Use defaults.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			// Use defaults.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
