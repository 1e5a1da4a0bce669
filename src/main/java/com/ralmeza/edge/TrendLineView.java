package com.ralmeza.edge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Graph of a sensor's recent readings: a line through the points of the buffer, oldest on the
 * left, scaled so that the lowest and highest readings span the view's height.
 */
public class TrendLineView extends View
{
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();

    /**
     * Shared with the owner, not copied, so each draw shows the readings it holds at that time.
     */
    private ArrayList<Float> pointsBuffer = null;

    public TrendLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
    }

    public void setColor(int alpha, int red, int green, int blue)
    {
        linePaint.setARGB(alpha, red, green, blue);
    }

    public void setPointsBuffer(ArrayList<Float> pointsBuffer)
    {
        this.pointsBuffer = pointsBuffer;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (pointsBuffer == null || pointsBuffer.size() < 2)
        {
            return;
        }

        float min = pointsBuffer.get(0);
        float max = min;
        for (float point : pointsBuffer)
        {
            min = Math.min(min, point);
            max = Math.max(max, point);
        }

        // Keeps the stroke inside the view; equal readings give a line across the middle.
        final float margin = linePaint.getStrokeWidth();
        final float height = getHeight() - 2 * margin;
        final float stepX = (float) getWidth() / (pointsBuffer.size() - 1);

        linePath.reset();
        for (int i = 0; i < pointsBuffer.size(); i++)
        {
            float share = (max > min) ? (pointsBuffer.get(i) - min) / (max - min) : 0.5f;
            float x = i * stepX;
            float y = margin + height * (1f - share);
            if (i == 0)
                linePath.moveTo(x, y);
            else
                linePath.lineTo(x, y);
        }
        canvas.drawPath(linePath, linePaint);
    }
}
