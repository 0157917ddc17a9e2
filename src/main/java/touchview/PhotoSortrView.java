/*
 * Keeps a list of items, each holding a bitmap with a center and a scale in view coordinates.
 * onDraw lays out new items and draws them in list order, so the last one added is on top.
 * onTouchEvent acts only on that last item. Between events it remembers the first pointer's
 * position and the two-finger span in lastX, lastY and lastSpan.
 */
package touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos added to it, each fitted into the view at first. One finger drags the top
 * photo and two fingers scale it.
 */
public class PhotoSortrView extends View {
    private final List<Item> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float lastX, lastY, lastSpan;

    private static class Item {
        Bitmap bitmap;
        /**
         * A scale of 0 marks an item that has not been laid out yet; onDraw fits it the first time
         * it is drawn.
         */
        float centerX, centerY, scale;
    }

    public PhotoSortrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addImage(Context context, Bitmap bitmap) {
        Item item = new Item();
        item.bitmap = bitmap;
        items.add(item);
        invalidate();
    }

    public void clearImages() {
        items.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Item item : items) {
            if (item.scale == 0) {
                // Fits the whole bitmap and centers it: a 720x540 bitmap in a 720x710 view gets
                // min(1, 1.31) = 1.
                item.scale = Math.min((float) getWidth() / item.bitmap.getWidth(), (float) getHeight() / item.bitmap.getHeight());
                item.centerX = getWidth() / 2f;
                item.centerY = getHeight() / 2f;
            }
            float halfWidth = item.bitmap.getWidth() * item.scale / 2, halfHeight = item.bitmap.getHeight() * item.scale / 2;
            canvas.drawBitmap(item.bitmap, null, new RectF(item.centerX - halfWidth, item.centerY - halfHeight,
                    item.centerX + halfWidth, item.centerY + halfHeight), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        Item item = items.get(items.size() - 1);
        float x = event.getX(0), y = event.getY(0);
        // The span is the distance between the first two pointers, and it is 0 with one finger.
        float span = event.getPointerCount() > 1 ? (float) Math.hypot(event.getX(1) - x, event.getY(1) - y) : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Scales only when two fingers were down both now and on the last event, and drags
                // only when one finger was down both times. Because of this, an event where a
                // finger is added or lifted causes no jump.
                if (span > 0 && lastSpan > 0) {
                    item.scale *= span / lastSpan;
                } else if (span == 0 && lastSpan == 0) {
                    item.centerX += x - lastX;
                    item.centerY += y - lastY;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting finger may be pointer 0, so the other of the first two pointers is
                // stored and the span is reset. The next move then drags from the remaining
                // finger's position.
                span = 0;
                x = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                y = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }
}
