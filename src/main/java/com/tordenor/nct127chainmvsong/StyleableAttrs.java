package com.tordenor.nct127chainmvsong;

/**
 * Attribute arrays of the app's own views, as aapt makes them from values/attrs.xml.
 */
final class StyleableAttrs {
    static final class Styleable {
        /** Indices: 0 adjust, 1 heightRatio, 2 reference, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
