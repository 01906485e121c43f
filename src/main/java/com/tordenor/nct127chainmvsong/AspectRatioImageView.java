package com.tordenor.nct127chainmvsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size one or both sides from the drawable's intrinsic aspect ratio,
 * optionally capped by a referenced ancestor scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  private final double heightRatio;
  private final int referenceId;
  private final double widthRatio;

  public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet) {
    this(paramContext, paramAttributeSet, 0);
  }

  public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
    super(paramContext, paramAttributeSet, paramInt);
    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet,
        StyleableAttrs.Styleable.AspectRatioImageView, paramInt, 0);
    // Attribute 0 is a bit mask: bit 0x1 enables width adjustment and bit 0x2 enables height
    // adjustment, so a value of 3 enables both.
    int i = localTypedArray.getInt(0, 0) & 0x1;
    boolean bool1 = false;
    if (i == 1) {
      bool1 = true;
    }
    this.adjustWidth = bool1;
    boolean bool2 = false;
    if ((localTypedArray.getInt(0, 0) & 0x2) == 2) {
      bool2 = true;
    }
    this.adjustHeight = bool2;
    // A value of -1 means no reference view, and the ancestor cap in onMeasure is skipped.
    this.referenceId = localTypedArray.getResourceId(2, -1);
    this.widthRatio = localTypedArray.getFloat(3, 1.0F);
    this.heightRatio = localTypedArray.getFloat(1, 1.0F);
    localTypedArray.recycle();
  }

  @Override
  protected void onMeasure(int paramInt1, int paramInt2) {
    View.MeasureSpec.getMode(paramInt1);
    View.MeasureSpec.getMode(paramInt2);
    View.MeasureSpec.getSize(paramInt1);
    View.MeasureSpec.getSize(paramInt2);
    int m = getPaddingLeft() + getPaddingRight();
    int n = getPaddingTop() + getPaddingBottom();
    // Available content size excludes padding. Padding is added back when the exact spec is built,
    // so the final measured size includes it.
    double d1 = View.MeasureSpec.getSize(paramInt1) - m;
    double d2 = View.MeasureSpec.getSize(paramInt2) - n;
    // Limit the available space by the size of the referenced ancestor, scaled by the ratios
    if ((this.referenceId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
      for (View localView = (View) getParent(); localView != null; localView = (View) localView.getParent()) {
        if (localView.getId() == this.referenceId) {
          ViewGroup.LayoutParams localLayoutParams = localView.getLayoutParams();
          if (localLayoutParams != null) {
            double d8;
            // A fixed positive layout width is used as given. MATCH_PARENT and WRAP_CONTENT are
            // negative, so they fall back to the ancestor's last measured width, which may still
            // be 0 on the first pass.
            if (localLayoutParams.width > 0)
              d8 = localLayoutParams.width * this.widthRatio - m;
            else
              d8 = localView.getMeasuredWidth() * this.widthRatio - m;
            double d7;
            if (localLayoutParams.height > 0)
              d7 = localLayoutParams.height * this.heightRatio - n;
            else
              d7 = localView.getMeasuredHeight() * this.heightRatio - n;
            // The cap only shrinks the space and is ignored when it is not positive. For example,
            // height 400 × ratio 0.5 − padding 20 gives 180.
            if ((d7 > 0.0D) && (d2 > d7))
              d2 = d7;
            if ((d8 > 0.0D) && (d1 > d8))
              d1 = d8;
          }
          // The search stops at the first ancestor with a matching id, even when that ancestor has
          // no layout params.
          break;
        }
      }
    }
    Drawable localDrawable = getDrawable();
    if (localDrawable != null) {
      if ((this.adjustWidth) && (this.adjustHeight)) {
        double d3 = localDrawable.getIntrinsicWidth();
        double d4 = localDrawable.getIntrinsicHeight();
        // The aspect ratio is applied only when both intrinsic sizes are positive. Drawables that
        // report -1, such as colors, use the normal measurement.
        if ((d3 > 0.0D) && (d4 > 0.0D)) {
          // The smaller scale keeps the image inside both limits. For example, 200×100 in 300×300
          // gives min(1.5, 3) = 1.5, which measures as 300×150 plus padding.
          double d6 = Math.min(Math.abs(d1 / d3), Math.abs(d2 / d4));
          // 1073741824 is MeasureSpec.EXACTLY. Adding 0.5 before the int cast rounds to the
          // nearest pixel.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(m + (int) (0.5D + d6 * d3), 1073741824),
              View.MeasureSpec.makeMeasureSpec(n + (int) (0.5D + d4 * d6), 1073741824));
        } else {
          super.onMeasure(paramInt1, paramInt2);
        }
      } else if (this.adjustWidth) {
        double d4 = localDrawable.getIntrinsicWidth();
        if (d4 > 0.0D) {
          // The width spec is kept and the height is derived from the available width. For
          // example, width 300 with a 200×100 drawable gives height 150.
          super.onMeasure(
              paramInt1,
              View.MeasureSpec.makeMeasureSpec(
                  n
                      + (int) (0.5D + d1 * localDrawable.getIntrinsicHeight() / d4),
                  1073741824));
        } else {
          super.onMeasure(paramInt1, paramInt2);
        }
      } else if (this.adjustHeight) {
        double d4 = localDrawable.getIntrinsicHeight();
        if (d4 > 0.0D) {
          // The height spec is kept and the width is derived from the available height times the
          // intrinsic width-to-height ratio.
          super.onMeasure(
              View.MeasureSpec.makeMeasureSpec(
                  m
                      + (int) (0.5D + localDrawable.getIntrinsicWidth() * d2 / d4),
                  1073741824), paramInt2);
        } else {
          super.onMeasure(paramInt1, paramInt2);
        }
      } else {
        super.onMeasure(paramInt1, paramInt2);
      }
    } else {
      super.onMeasure(paramInt1, paramInt2);
    }
  }
}
