/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion. The constructor
 * reads three things from XML attributes: an adjust bit mask, an optional reference view id and
 * two ratios. onMeasure takes the space the parent offers minus padding and may cap it by a
 * fraction of the ancestor whose id matches the reference. It then turns one or both dimensions
 * into an EXACTLY spec derived from the drawable's intrinsic size. With no drawable, no adjust
 * flag, or a needed intrinsic size that is not positive, the parent's specs pass to ImageView
 * unchanged.
 */
package com.tordenor.nct127chainmvsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  /**
   * Fractions of the reference ancestor's height and width, each defaulting to 1.0; when both are
   * 1.0 the ancestor lookup in onMeasure is skipped.
   */
  private final double heightRatio;
  /**
   * View.NO_ID when the reference attribute is absent, which turns capping by an ancestor off.
   */
  private final int referenceId;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 0 of the adjust attribute selects width-driven sizing and bit 1 height-driven; a value
    // of 3 sets both, and the default 0 sets neither.
    int widthFlag = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1;
    boolean adjustsWidth = false;
    if (widthFlag == 1) {
      adjustsWidth = true;
    }
    this.adjustWidth = adjustsWidth;
    boolean adjustsHeight = false;
    if ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2) {
      adjustsHeight = true;
    }
    this.adjustHeight = adjustsHeight;
    this.referenceId = typedArray.getResourceId(R.styleable.AspectRatioImageView_reference, View.NO_ID);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    // The TypedArray is released here, so every attribute must be read before this call.
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    View.MeasureSpec.getMode(widthMeasureSpec);
    View.MeasureSpec.getMode(heightMeasureSpec);
    View.MeasureSpec.getSize(widthMeasureSpec);
    View.MeasureSpec.getSize(heightMeasureSpec);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Both sizes exclude padding; it is added back when the final spec is built, so the drawable
    // fills only the content area.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Limit the available space by the size of the referenced ancestor, scaled by the ratios
    if ((this.referenceId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
      // Walks outward from the direct parent; only the nearest ancestor with the reference id is
      // used, and the break ends the walk there.
      for (View ancestor = (View) getParent(); ancestor != null; ancestor = (View) ancestor.getParent()) {
        if (ancestor.getId() == this.referenceId) {
          ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
          if (layoutParams != null) {
            double maxWidth;
            // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative, so the ancestor's last measured width is used instead. An ancestor 1000 px
            // wide with widthRatio 0.5 and 20 px padding gives maxWidth 480.
            if (layoutParams.width > 0)
              maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
            else
              maxWidth = ancestor.getMeasuredWidth() * this.widthRatio - horizontalPadding;
            double maxHeight;
            if (layoutParams.height > 0)
              maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
            else
              maxHeight = ancestor.getMeasuredHeight() * this.heightRatio - verticalPadding;
            // A cap only ever shrinks the space, and it is ignored when not positive, as when the
            // ancestor has not been measured yet.
            if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
              availableHeight = maxHeight;
            if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
              availableWidth = maxWidth;
          }
          break;
        }
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null) {
      if ((this.adjustWidth) && (this.adjustHeight)) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
          // The smaller scale factor makes the image fit both bounds: 400x300 available and a
          // 200x100 drawable give min(2, 3) = 2, so the view measures 400x200 plus padding.
          double scale = Math.min(Math.abs(availableWidth / intrinsicWidth),
              Math.abs(availableHeight / intrinsicHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          super.onMeasure(
              View.MeasureSpec.makeMeasureSpec(
                  horizontalPadding + (int) (0.5D + scale * intrinsicWidth),
                  View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(
                  verticalPadding + (int) (0.5D + intrinsicHeight * scale),
                  View.MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.adjustWidth) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D) {
          // Width keeps the parent's spec and height follows the available width: 300 px with a
          // 200x100 drawable gives 150 px plus vertical padding.
          super.onMeasure(
              widthMeasureSpec,
              View.MeasureSpec.makeMeasureSpec(
                  verticalPadding
                      + (int) (0.5D + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth),
                  View.MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.adjustHeight) {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D) {
          // Width is derived from the available height: 100 px high with a 200x100 drawable gives
          // 200 px plus horizontal padding.
          super.onMeasure(
              View.MeasureSpec.makeMeasureSpec(
                  horizontalPadding
                      + (int) (0.5D + drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight),
                  View.MeasureSpec.EXACTLY), heightMeasureSpec);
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
