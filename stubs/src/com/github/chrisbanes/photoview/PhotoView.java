// Stand-in for the PhotoView library (served only outside the registries reached here): an ImageView that
// reports a tap on its image as fractions of the image, as the library does (no zooming).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private OnPhotoTapListener mListener;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null && getDrawable() != null) {
            RectF shown = new RectF(getDrawable().getBounds());
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
            if (shown.contains(event.getX(), event.getY())) {
                mListener.onPhotoTap(this, (event.getX() - shown.left) / shown.width(), (event.getY() - shown.top) / shown.height());
            }
        }
        return true;
    }
}
