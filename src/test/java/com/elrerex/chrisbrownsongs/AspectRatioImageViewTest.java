/*
 * Checks how AspectRatioImageView measures itself. Each view is built from an attribute set and
 * given a 600x400 image, then measured with explicit MeasureSpecs. The size is compared as a "WxH"
 * string, so a failure shows both sides at once.
 */
package com.elrerex.chrisbrownsongs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int EXACTLY = MeasureSpec.EXACTLY;
    private static final int AT_MOST = MeasureSpec.AT_MOST;

    /** A view built from its XML attributes, showing a 600x400 image unless withImage is false. */
    private static AspectRatioImageView view(final String dominant, final boolean withImage,
            final String... ancestorAndRatios) {
        // ancestorAndRatios is either empty or exactly three values: the ancestor's id reference,
        // the width ratio and the height ratio. One or two values make the index lookups throw.
        final org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.dominant, dominant);
        if (ancestorAndRatios.length > 0) {
            attrs.addAttribute(R.attr.parentViewId, ancestorAndRatios[0])
                .addAttribute(R.attr.widthRatio, ancestorAndRatios[1])
                .addAttribute(R.attr.heightRatio, ancestorAndRatios[2]);
        }
        final AspectRatioImageView view =
            new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        if (withImage) {
            final ShapeDrawable image = new ShapeDrawable();
            image.setIntrinsicWidth(600);
            image.setIntrinsicHeight(400);
            view.setImageDrawable(image);
        }
        return view;
    }

    private static String measure(final AspectRatioImageView view, final int width,
            final int widthMode, final int height, final int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
            MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void dominantSidesKeepTheImageRatio() {
        // Example: with a width of exactly 300, the 600x400 image gives a height of 300 * 400 /
        // 600 = 200. With a height of exactly 200, the width is 200 * 600 / 400 = 300.
        assertEquals("300x200", measure(view("width", true), 300, EXACTLY, 1000, AT_MOST));
        assertEquals("300x200", measure(view("height", true), 1000, AT_MOST, 200, EXACTLY));
        // Both: the largest size that fits inside, whichever side limits it.
        assertEquals("300x200", measure(view("width|height", true), 300, AT_MOST, 400, AT_MOST));
        // At most 900x200 the height limits: 200 tall gives 300 wide. At most 300x400 the width
        // limits instead: 300 wide gives 200 tall.
        assertEquals("300x200", measure(view("width|height", true), 900, AT_MOST, 200, AT_MOST));
    }

    @Test
    public void anAncestorsSizeTimesItsRatiosLimitsTheSpace() {
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.cover);
        // The ancestor is two levels up, with the view's parent in between, so the view has to
        // look past its direct parent to find the id.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        final AspectRatioImageView view = view("width|height", true, "@id/cover", "0.5", "1.0");
        parent.addView(view);
        // 400 * 0.5 by 300 * 1.0 leaves 200x300, so the 600x400 image fits in at 200x133.
        assertEquals("200x133", measure(view, 1000, AT_MOST, 1000, AT_MOST));
    }

    @Test
    public void withoutAnImageItSizesAsAnImageView() {
        // With no drawable there is no ratio to keep, so exact specs of 300x100 are used as they
        // are.
        assertEquals("300x100", measure(view("width", false), 300, EXACTLY, 100, EXACTLY));
    }
}
