package com.zalterix;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

class RoundedCornersTrans extends RoundedCornersTransformation {
    RoundedCornersTrans(int radius, int margin, CornerType cornerType) {
        super(radius, margin, cornerType);
    }
}
