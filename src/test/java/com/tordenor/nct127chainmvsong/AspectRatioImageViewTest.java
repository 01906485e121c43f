/*
 * Checks how AspectRatioImageView measures itself, first inside a real screen and then as bare
 * views built from attribute sets. Each bare view holds a 200x100 drawable with 10 pixels of
 * padding on every side. The tests measure it under exact or at-most specs and compare the width
 * and height together as one "WxH" string.
 */
package com.tordenor.nct127chainmvsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sizes itself from its drawable's ratio, within its referenced ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void rowArtTakesItsDrawablesRatioOnScreen() throws Exception {
        Activity screen = new ScreenHost().start(Audio314260.class);
        View art = screen.findViewById(R.id.row_art);
        Drawable image = ((AspectRatioImageView) art).getDrawable();
        // The row gives it a fixed width of 48dp and adjust="width": the height follows the image.
        assertEquals(Math.round(48 * screen.getResources().getDisplayMetrics().density), art.getWidth());
        // Integer division truncates, so the expected height is the width times the image's
        // height-to-width ratio, rounded down.
        assertEquals(art.getWidth() * image.getIntrinsicHeight() / image.getIntrinsicWidth(), art.getHeight());
    }

    /** A 200x100 image with padding 10 all round. */
    private static AspectRatioImageView view(AttributeSet attrs) {
        // The application context is enough here, because these views are measured directly and
        // never attached to a window.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static View measure(String adjust, int widthSpec, int heightSpec) {
        // adjust is given as its text form ("width", "height" or "width|height"), the same form a
        // layout file would use.
        View view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static void assertSize(int width, int height, View view) {
        // Comparing a single string reports both measured sides in one failure message.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void eachModeSizesTheFreeSideFromTheOther() {
        // AT_MOST 1000 leaves the free side room to grow, so its size comes from the ratio and not
        // from the spec.
        int loose = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        // width: 280 of content gives 140 high; height: 280 high gives 560 wide.
        assertSize(300, 160, measure("width", exactly(300), loose));
        assertSize(580, 300, measure("height", loose, exactly(300)));
        // both: the smaller scale (1.4 across, 2.8 down) keeps the image inside 300x300.
        assertSize(300, 160, measure("width|height", exactly(300), exactly(300)));
    }

    @Test
    public void theReferencedAncestorCapsTheSpaceByItsRatios() {
        FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the reference attribute below, so the view sizes against this outer frame
        // and not against its direct parent, inner.
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(outer.getContext());
        outer.addView(inner);
        View view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.reference, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5").build());
        inner.addView(view);
        // The space is 380 across (400 x 1 - 20) and 180 down (400 x 0.5 - 20): scale 1.8.
        view.measure(exactly(1000), exactly(1000));
        // The scale is 1.8 down and 1.9 across, and the smaller one wins: 200x100 becomes 360x180,
        // plus 20 of padding, giving 380x200.
        assertSize(380, 200, view);
    }
}
