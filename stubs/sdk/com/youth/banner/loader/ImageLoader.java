// Stand-in for the youth banner library's ImageLoader: makes the view of one page and loads the
// page's image into it.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract ImageView createImageView(Context context);

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
