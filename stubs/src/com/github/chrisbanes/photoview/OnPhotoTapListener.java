// Stand-in for the PhotoView library (served only outside the registries reached here): the tap callback.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are fractions (0..1) of the shown image's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
