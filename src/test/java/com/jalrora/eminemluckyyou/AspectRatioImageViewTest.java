/*
 * Checks AspectRatioImageView's measured size against a 600 x 200 drawable under exact measure
 * specs. view builds one from attributes for fit and anchorView plus an optional widthRatio.
 * measure optionally places it under an anchor before measuring, and assertSize compares both
 * measured dimensions.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** The view sizes itself to its drawable (600 x 200) from the attributes of a layout. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The drawable's ratio is 3:1. A width of 300 gives a height of 300 x 200 / 600 = 100, and a
     * height of 100 gives a width of 100 x 600 / 200 = 300. In 300 x 50, fitting the width would
     * be 100 tall, so the height of 50 wins with a width of 150.
     */
    @Test
    public void measuresToTheDrawableRatio() {
        // Fit width: the height follows the width.
        assertSize(300, 100, measure(view("width", null), 300, 1000, null));
        // Fit height: the width follows the height.
        assertSize(300, 100, measure(view("height", null), 1000, 100, null));
        // Both: the image fits inside both.
        assertSize(150, 50, measure(view("width|height", null), 300, 50, null));
    }

    @Test
    public void anchorCapsTheSizeByItsRatio() {
        FrameLayout anchor = new FrameLayout(activity);
        // The anchor gets the id that the view's anchorView attribute names.
        anchor.setId(R.id.recycler);
        // The anchor is never measured, so the 400 can only come from these layout params. 200 x
        // 200 / 600 is 66.7, measured as 67, and 1000 x 200 / 600 is 333.3, measured as 333.
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // 400 x 0.5 caps the width at 200, so the height is 200 x 200 / 600.
        assertSize(200, 67, measure(view("width|height", "0.5"), 1000, 1000, anchor));
        // Fit width alone takes the capped width too, so the ratio holds.
        assertSize(200, 67, measure(view("width", "0.5"), 1000, 1000, anchor));
        // Without the anchor the whole space is used.
        assertSize(1000, 333, measure(view("width|height", "0.5"), 1000, 1000, null));
    }

    private AspectRatioImageView view(String fit, String widthRatio) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.anchorView, "@id/recycler");
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static View measure(AspectRatioImageView view, int width, int height, ViewGroup anchor) {
        if (anchor != null) {
            // Adding the view under the anchor lets the cap apply; with a null anchor the view has
            // no parent.
            anchor.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
