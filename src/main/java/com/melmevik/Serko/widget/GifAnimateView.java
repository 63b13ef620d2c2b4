/*
 * Plays a GIF from a raw resource in a loop, centred in the view. init decodes the resource once
 * into a Movie. Each onDraw sets the movie time from the time elapsed since the first draw, draws
 * the frame, and invalidates the view to schedule the next frame, so it keeps redrawing while
 * shown.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.melmevik.Serko.R;

import java.io.InputStream;

public class GifAnimateView extends View {
    private Movie mMovie;
    private long mMoviestart;

    public GifAnimateView(Context context) {
        super(context);
        init(null, 0);
    }

    public GifAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GifAnimateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Movie frames are drawn on a software canvas, so the view renders in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GifAnimateView, defStyle, 0);

        // Its result is discarded, so no styled attribute changes behaviour.
        a.hasValue(0);

        a.recycle();

        // On a read or decode failure the trace is printed and mMovie stays null, so onDraw draws
        // nothing.
        try (InputStream is = getResources().openRawResource(R.raw.book_guide_animation)) {
            mMovie = Movie.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);

        final long now = SystemClock.uptimeMillis();

        // Zero marks "not started"; the first draw fixes the loop's origin.
        if (mMoviestart == 0) {
            mMoviestart = now;
        }

        if (mMovie != null) {
            // Wraps the elapsed time into one loop: 2500 ms elapsed with a 1000 ms movie gives
            // frame time 500.
            final int relTime = (int) ((now - mMoviestart) % mMovie.duration());
            mMovie.setTime(relTime);
            // Centres at the movie's own size with no scaling; a 300 px wide view and a 100 px
            // movie put the left edge at 100.
            mMovie.draw(canvas, (this.getWidth() - mMovie.width()) / 2, (this.getHeight() - mMovie.height()) / 2);
            // Requesting another draw from inside onDraw keeps the animation running each frame.
            this.invalidate();
        }
    }
}
