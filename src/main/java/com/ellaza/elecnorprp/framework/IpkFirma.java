/*
 * Turns a white surface into a signature pad: finger strokes are collected into one Path and drawn
 * in black with round, anti-aliased 10-pixel strokes. Touch events extend the shared path field
 * and request a redraw, and onDraw paints that path onto the canvas. clear replaces the path with
 * an empty one, and getBitmap renders the current view into a new bitmap of the view's size. When
 * curveMode is set, onDraw also appends each point list in strokes to the same path, joining the
 * points in groups of three with cubic curves.
 */
package com.ellaza.elecnorprp.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class IpkFirma extends SurfaceView implements View.OnTouchListener, SurfaceHolder.Callback {

    public Paint paint;
    /**
     * These point lists are replayed by onDraw only in curve mode, and clear resets the field to a
     * single empty list.
     */
    private List<List<Point>> strokes = new ArrayList<>();

    /**
     * Off by default, so onDraw draws only the path built from touch events.
     */
    boolean curveMode = false;

    public IpkFirma(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
    }

    private void initPaint() {

        setBackgroundColor(Color.WHITE);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(10);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // Registering the view as its own touch listener is what feeds onTouch; without it no
        // strokes are recorded.
        setOnTouchListener(this);

        getHolder().addCallback(this);
    }

    /**
     * onTouch extends this path and onDraw paints it. clear replaces it with a new object rather
     * than resetting it.
     */
    Path path = new Path();

    public void clear() {
        path = new Path();
        postInvalidate();
        strokes = new ArrayList<List<Point>>();
        strokes.add(new ArrayList<Point>());
        invalidate();
    }


    /**
     * Needs a laid-out view, because the size comes from the current width and height, and
     * Bitmap.createBitmap throws when either is zero.
     */
    public Bitmap getBitmap() {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // draw paints the white background and then onDraw into the off-screen canvas, so the
        // bitmap holds the signature on white.
        draw(c);
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawPath(path, paint);

        if (curveMode) {
            for (List<Point> stroke : strokes) {
                // The counter starts at -1 so the first point makes it 0. It counts points since
                // the last emitted segment and goes back to -1 after each cubic.
                int pointCounter = -1;
                for (int i = 0; i < stroke.size(); i++) {

                    pointCounter++;

                    // Example for a five-point stroke: point 0 is a moveTo with the counter at 0,
                    // and points 1 and 2 raise the counter to 1 and 2. Point 3 reaches 3, emits a
                    // cubic through points 1, 2 and 3, and resets the counter. The last point 4
                    // then arrives with the counter at 0, so none of the tail branches fire.
                    if (i == 0) {
                        path.moveTo(stroke.get(i).x, stroke.get(i).y);

                    } else if (i == stroke.size() - 1) {


                        // At the last point, the counter tells how many points are still unjoined:
                        // one gives a straight line, two give two lines through the middle point,
                        // and three give a cubic.
                        if (pointCounter == 1) {

                            //curva beizer de 2 parametros
                            path.lineTo(stroke.get(i).x, stroke.get(i).y);

                        }

                        if (pointCounter == 2) {

                            path.lineTo(stroke.get(i - 1).x, stroke.get(i - 1).y);

                            //curva beizer de 2 parametros
                            path.lineTo(stroke.get(i).x, stroke.get(i).y);

                        }

                        if (pointCounter == 3) {

                            path.cubicTo(stroke.get(i - 2).x, stroke.get(i - 2).y,
                                    stroke.get(i - 1).x, stroke.get(i - 1).y,
                                    stroke.get(i).x, stroke.get(i).y);
                        }

                        pointCounter = -1;


                    } else {

                        if (pointCounter == 3) {

                            path.cubicTo(stroke.get(i - 2).x, stroke.get(i - 2).y,
                                    stroke.get(i - 1).x, stroke.get(i - 1).y,
                                    stroke.get(i).x, stroke.get(i).y);

                            pointCounter = -1;

                        }


                    }
                }

            }
        }

        // The path is drawn both at the start and at the end of onDraw, and in curve mode the
        // second call includes the segments just appended.
        canvas.drawPath(path, paint);


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        // Down returns before the redraw request, since a lone moveTo adds nothing visible. Up
        // falls through and requests one. Any other action returns false and is not consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(eventX, eventY);
                return true;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;
        }

        postInvalidate();
        return true;
    }

    /**
     * One Paint draws the whole path, so a new colour restyles every stroke already drawn, not
     * just later ones.
     */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * As with the colour, the new width applies to all strokes already on the path.
     */
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * The surface callbacks are registered in initPaint but take no action; drawing goes through
     * onDraw.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }


    /**
     * Both coordinates default to 0 and are filled in by assigning x and y directly.
     */
    private class Point {
        public float x, y;

        public Point() {
        }
    }

}
