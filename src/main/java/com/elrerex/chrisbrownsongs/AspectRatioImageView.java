package com.elrerex.chrisbrownsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can size itself to keep its drawable's aspect ratio,
 * optionally limited to a fraction of the size of an ancestor View.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Indicates whether the ImageView's height should be derived from
     * its available width and the image's aspect ratio.
     */
    private final boolean widthDominant;
    /**
     * Indicates whether the ImageView's width should be derived from
     * its available height and the image's aspect ratio.
     */
    private final boolean heightDominant;
    /**
     * The optional resource ID of an ancestor View whose size, scaled by
     * widthRatio and heightRatio, limits the space available to the
     * image; -1 if none.
     */
    private final int parentViewId;
    /**
     * The fraction of the ancestor View's width available to the image.
     * Ignored if parentViewId is -1.
     */
    private final double widthRatio;
    /**
     * The fraction of the ancestor View's height available to the image.
     * Ignored if parentViewId is -1.
     */
    private final double heightRatio;

    /**
     * Calls this(context, attrs, 0).
     * @see #AspectRatioImageView(Context, AttributeSet, int)
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        // Passing 0 as defStyle means no theme attribute supplies default values for the custom
        // attributes.
        this(context, attrs, 0);
    }

    /**
     * Reads the following custom XML attributes of this class:
     * <ul>
     * <li>A flags value: bit 1 makes the width dominant, bit 2 makes the
     * height dominant. Defaults to neither.</li>
     * <li>The optional ancestor View's resource ID. Defaults to -1.</li>
     * <li>The width and height ratios applied to the ancestor View's
     * size. Both default to 1.</li>
     * </ul>
     * Other than those attributes, calls
     * super(context, attrs, defStyle).
     * @see android.widget.ImageView#ImageView(Context, android.util.AttributeSet, int)
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray resolves attrs against defStyle and must be recycled once read, which
        // happens below.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        widthDominant = (typedArray.getInt(R.styleable.AspectRatioImageView_dominant, 0) & 1) == 1;
        // The flag bits are independent, so a value of 3 sets both and selects the fit-inside
        // branch of onMeasure; 0 leaves sizing to ImageView.
        heightDominant = (typedArray.getInt(R.styleable.AspectRatioImageView_dominant, 0) & 2) == 2;
        // The -1 default keeps onMeasure from searching ancestors at all.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        // Ratios default to 1; when both stay at 1, onMeasure skips the ancestor entirely, even if
        // parentViewId is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray cannot be used after recycle, so every attribute is read into a field
        // first.
        typedArray.recycle();
    }

    /**
     * Adjusts this ImageView's dimensions while maintaining the image's
     * aspect ratio, if it has an intrinsic size.
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Total width and height padding
        final int WP = getPaddingLeft() + getPaddingRight();
        // Padding is taken off before fitting the image and added back to each size passed to
        // super.onMeasure, so the ratios and aspect math apply to the content area only.
        final int HP = getPaddingTop() + getPaddingBottom();
        // The available width and height, after subtracting padding
        double AW = MeasureSpec.getSize(widthMeasureSpec) - WP;
        // These can be 0 or negative when the spec size is below the padding, as with an
        // UNSPECIFIED spec of size 0.
        double AH = MeasureSpec.getSize(heightMeasureSpec) - HP;
        
        // If a parent View was specified and ratios should apply...
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Get the ImageView's parent(ish) View from the specified
            // resource ID, and its LayoutParams
            View parentView = (View)getParent();
            // Only the nearest ancestor with the matching ID is used; the loop stops there whether
            // or not it has LayoutParams.
            while (parentView != null)
            {
                // If the current View is the parent...
                if (parentView.getId() == parentViewId)
                {
                    // Get the LayoutParams
                    ViewGroup.LayoutParams parentLayoutParams =
                        parentView.getLayoutParams();
                    
                    // A positive layout width or height is used directly; MATCH_PARENT,
                    // WRAP_CONTENT or 0 fall back to the ancestor's measured size. Example: layout
                    // width 400, widthRatio 0.5 and padding 20 give PW = 180.
                    if (parentLayoutParams != null)
                    {
                        // Determine ratioed width
                        final double PW = parentLayoutParams.width > 0 ?
                            parentLayoutParams.width * widthRatio - WP:
                            parentView.getMeasuredWidth() * widthRatio - WP;
                        
                        // Determine ratioed height
                        final double PH = parentLayoutParams.height > 0 ?
                            parentLayoutParams.height * heightRatio - HP:
                            parentView.getMeasuredHeight() * heightRatio - HP;
                        
                        // Now adjust the dimensions by the ratios if the
                        // layoutParams are a constraint.
                        if (PW > 0 && AW > PW) {
                            // The ancestor limit only ever shrinks the available space; a zero or
                            // negative limit is ignored.
                            AW = PW;
                        }
                        if (PH > 0 && AH > PH) {
                            AH = PH;
                        }
                    }
                    break;
                }
                
                // Go up a level to search for the resource ID.
                parentView = (View)parentView.getParent();
            }
        }
        
        // Get this ImageView's content drawable
        final Drawable d = getDrawable();

        // If none was found, cannot adjust dimensions while maintaining
        // aspect ratio. So done.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        // If the image is dominant in both directions...
        if (widthDominant && heightDominant) {
            // Get the image's size.
            double IW = d.getIntrinsicWidth();
            // Drawables without an intrinsic size, such as a plain color, report -1.
            double IH = d.getIntrinsicHeight();
            // If either size cannot be determined, then cannot adjust
            // size while maintaining aspect ratio. So done.
            if (IW <= 0 || IH <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            
            // Scale the image dimensions as large as possible so that
            // both fit within the available size
            final double scale = Math.min(Math.abs(AW / IW), Math.abs(AH / IH));

            // Example: available 300x400 and an image of 600x400 give scale min(0.5, 1.0) = 0.5,
            // so 300x200 plus padding. Adding 0.5 before the int cast rounds to nearest. Both
            // specs become EXACTLY.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(IW * scale + 0.5) + WP,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                (int)(IH * scale + 0.5) + HP, MeasureSpec.EXACTLY));
            return;
        }

        // If the image is dominant in the width direction...
        if (widthDominant) {
            // Get the image's size.
            final double IW = d.getIntrinsicWidth();
            // Only the width must be known. Example: available width 300 and a 600x400 image give
            // a height of 200 plus padding, sent as EXACTLY, while the width spec passes through
            // unchanged.
            final double IH = d.getIntrinsicHeight();
            // If the width cannot be determined, then cannot adjust
            // dimensions while maintaining aspect ratio. So done.
            if (IW <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The desired height is the available width scaled by the
            // image's aspect ratio.
            final double H = AW * IH / IW;
            // The width is unchanged.
            // So now just need to indicate the dimension that changed.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                (int)(H + 0.5) + HP, MeasureSpec.EXACTLY));
            return;
        }

        // If the image is dominant in the height direction...
        if (heightDominant) {
            // Get the image's size.
            final double IW = d.getIntrinsicWidth();
            // Mirror of the width case: available height 200 and a 600x400 image give a width of
            // 300 plus padding, sent as EXACTLY, with the height spec unchanged.
            final double IH = d.getIntrinsicHeight();
            // If the height cannot be determined, then cannot adjust
            // dimensions while maintaining aspect ratio. So done.
            if (IH <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The desired width is the available height scaled by the
            // image's aspect ratio.
            final double W = AH * IW / IH;
            // The height is unchanged.
            // So now just need to indicate the dimension that changed.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(W + 0.5) + WP,
                MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
        }

        // Nothing remaining in the ImageView to adjust
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
