// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): an image view made from a
// Context. Its callers use only ImageView's own members, so it adds no zoom of its own.
package com.github.chrisbanes.photoview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) {
        super(context);
    }
}
