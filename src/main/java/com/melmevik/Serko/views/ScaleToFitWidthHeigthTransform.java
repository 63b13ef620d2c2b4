package com.melmevik.Serko.views;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import org.joda.time.DateTime;

/**
 * Picasso transformation that shrinks the longer side to maxSize and keeps the aspect ratio.
 * Images already within maxSize are copied at their own size.
 */
public class ScaleToFitWidthHeigthTransform implements Transformation {
    private int maxSize;
    private int width;
    private int height;
    private float reduceScale;

    public ScaleToFitWidthHeigthTransform(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap newBitmap = null;

        width = source.getWidth();
        height = source.getHeight();

        // if the width is bigger than the height set the width to be the
        // maxSize and calculate the new height and vice versa
        if (width >= height && width > maxSize) {
            // For example, 2000x1000 with maxSize 500 gives a scale of 0.25 and a 500x250 result.
            // Square images take this branch.
            reduceScale = (float) maxSize / width;
            newBitmap = Bitmap.createScaledBitmap(source, maxSize, Math.round(height * reduceScale), true);
        } else if (width < height && height > maxSize) {
            reduceScale = (float) maxSize / height;
            newBitmap = Bitmap.createScaledBitmap(source, Math.round(width * reduceScale), maxSize, true);
        } else
            newBitmap = Bitmap.createBitmap(source);

        if (newBitmap != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle();
        }

        return newBitmap;
    }

    @Override
    public String key() {
        return "scaleRespectRatio" + height + width + new DateTime();
    }
}
