package net.prinono.redbutton.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView that draws its content with rounded corners.
 */
public class RoundedImageView extends ImageView {

    private final int cornerRadiusPx;
    private final Path clip = new Path();

    public RoundedImageView(Context context, int cornerRadiusPx) {
        super(context);
        this.cornerRadiusPx = cornerRadiusPx;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
