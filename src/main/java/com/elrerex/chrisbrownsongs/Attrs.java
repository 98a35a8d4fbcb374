package com.elrerex.chrisbrownsongs;

/**
 * The custom view attributes, as aapt generates them into R.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
