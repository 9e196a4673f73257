/*
 * Shows a closed four-sided outline with a filled dot at each corner and lets one finger drag any
 * corner. The four points live in pts. setPoints and touch moves change them and call invalidate,
 * and onDraw reads them to rebuild the path each time. getPoints returns them in a new array.
 */
package com.fenvevia.ckzs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public final class QuadOverlayView extends View {
    /**
     * All four corners start at the same spot, so the first touch near it picks index 0, because
     * the hit test stops at the first match.
     */
    private final PointF[] pts = {new PointF(100f,100f), new PointF(100f,100f), new PointF(100f,100f), new PointF(100f,100f)};

    public final PointF[] getPoints() { return Arrays.copyOf(pts, pts.length); }

    /**
     * Copies at most four points from p, in order. A shorter array leaves the remaining corners as
     * they were.
     */
    public final void setPoints(PointF[] p) {
        int n = Math.min(p.length, 4);
        for (int i=0;i<n;i++) pts[i] = new PointF(p[i].x, p[i].y);
        invalidate();
    }

    private final Paint linePaint;
    private final Paint dotPaint;
    private int dragIdx = -1;

    public QuadOverlayView(Context ctx) {
        super(ctx);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.YELLOW);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override public void onDraw(Canvas c) {
        super.onDraw(c);
        Path p = new Path();
        p.moveTo(pts[0].x, pts[0].y);
        for (int i=1;i<4;i++) p.lineTo(pts[i].x, pts[i].y);
        p.close();
        c.drawPath(p, linePaint);
        for (PointF pt : pts) c.drawCircle(pt.x, pt.y, 18f, dotPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragIdx = -1;
                for (int i=0;i<pts.length;i++) {
                    // The hit radius is 60 px, larger than the 18 px dot drawn in onDraw, so a
                    // touch just outside the dot still grabs the corner.
                    if (Math.hypot(pts[i].x - e.getX(), pts[i].y - e.getY()) < 60) { dragIdx = i; break; }
                }
                // Returning false when no corner is near hands the rest of this gesture elsewhere,
                // so MOVE and UP only arrive here after a hit.
                return dragIdx >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragIdx >= 0) {
                    // keep the dragged corner inside the view bounds
                    pts[dragIdx].x = kotlin.ranges.RangesKt.coerceIn(e.getX(), 0.0f, getWidth());
                    pts[dragIdx].y = kotlin.ranges.RangesKt.coerceIn(e.getY(), 0.0f, getHeight());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragIdx = -1;
                return true;
        }
        return super.onTouchEvent(e);
    }
}
