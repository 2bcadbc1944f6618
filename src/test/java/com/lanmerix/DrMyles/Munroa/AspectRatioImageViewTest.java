/*
 * Checks with Robolectric how AspectRatioImageView sizes itself under exact measure specs: keeping
 * the drawable's 2:1 ratio along the side named by the fit attribute, taking the exact size given
 * when there is no fit attribute or no drawable, and capping its width at a fraction of an
 * ancestor found by id.
 */
package com.lanmerix.DrMyles.Munroa;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Makes the view from layout attributes, with a 600x300 drawable when asked. */
	private AspectRatioImageView view(final AttributeSet attrs, final boolean withDrawable) {
		final AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		if (withDrawable) {
			final ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(600);
			drawable.setIntrinsicHeight(300);
			view.setImageDrawable(drawable);
		}
		return view;
	}

	private static AspectRatioImageView measure(final AspectRatioImageView view, final int width, final int height) {
		// Both specs are EXACTLY, so any measured size other than the one given shows the view
		// replaced the spec.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static AttributeSet fit(final String value) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, value).build();
	}

	private static void assertSize(final int width, final int height, final AspectRatioImageView view) {
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}

	@Test
	public void fitsTheDrawableAspectRatio() {
		// Fit width keeps 300 and sets height 300*300/600 = 150; fit height keeps 100 and sets
		// width 100*600/300 = 200; fit both with 300x200 gives 300x150, since 150 fits under 200.
		assertSize(300, 150, measure(view(fit("width"), true), 300, 1000));
		assertSize(200, 100, measure(view(fit("height"), true), 1000, 100));
		assertSize(300, 150, measure(view(fit("both"), true), 300, 200));
	}

	@Test
	public void measuresAsAnImageViewWithoutFitOrDrawable() {
		// With no attributes, or no drawable to take a ratio from, the view keeps the exact
		// 300x200 given.
		assertSize(300, 200, measure(view(null, true), 300, 200));
		assertSize(300, 200, measure(view(fit("both"), false), 300, 200));
	}

	@Test
	public void capsAtAFractionOfTheAncestor() {
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "both")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		// The ancestor carries the id named by parentId and is 400 wide by its layout params, so
		// widthRatio 0.5 caps the view at 200 wide and the 2:1 drawable makes it 100 high despite
		// the 1000x1000 spec.
		final FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// A parent sits between, so the id is matched on an ancestor above the view's direct
		// parent.
		final FrameLayout parent = new FrameLayout(context);
		ancestor.addView(parent);
		final AspectRatioImageView view = view(attrs, true);
		parent.addView(view);
		assertSize(200, 100, measure(view, 1000, 1000));
	}
}
