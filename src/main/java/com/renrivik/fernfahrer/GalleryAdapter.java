package com.renrivik.fernfahrer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Image cells of the staggered grids (R.id.grid_view): one image per URL, loaded with Universal
 * Image Loader. A cell starts square and takes the loaded image's proportions. Clicks are left to
 * the grid's OnItemClickListener.
 */
public class GalleryAdapter extends ArrayAdapter<String> {

    //region CONSTANTS
    private static final double DEFAULT_HEIGHT_RATIO = 1.0;
    //endregion

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mOptions;
    // Height/width of each loaded image by URL, so a recycled cell gets its size before the image.
    private final HashMap<String, Double> mHeightRatios = new HashMap<>();

    /**
     * resource is what the callers pass for an ArrayAdapter (android.R.layout.simple_list_item_1);
     * the cells come from R.layout.item_gallery.
     */
    public GalleryAdapter(Context context, int resource, ArrayList<String> urls) {
        super(context, resource, urls);
        mInflater = LayoutInflater.from(context);
        mImageLoader = ImageLoader.getInstance();
        // The grid screens initialise the loader first; the inner screens rely on the main
        // screen having done so, which it has not when they are the first screen shown.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(ContextCompat.getColor(context, R.color.adapter_image_placeholder)))
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DynamicHeightImageView imageView;
        if (convertView instanceof DynamicHeightImageView) {
            imageView = (DynamicHeightImageView) convertView;
        } else {
            imageView = (DynamicHeightImageView) mInflater.inflate(R.layout.item_gallery, parent, false);
        }

        final String url = getItem(position);
        Double knownRatio = url != null ? mHeightRatios.get(url) : null;
        imageView.setHeightRatio(knownRatio != null ? knownRatio : DEFAULT_HEIGHT_RATIO);

        mImageLoader.displayImage(url, imageView, mOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null || loadedImage.getWidth() == 0 || imageUri == null) {
                    return;
                }
                double ratio = (double) loadedImage.getHeight() / loadedImage.getWidth();
                mHeightRatios.put(imageUri, ratio);
                // The loader only reports for the URL the cell still shows; the view is null
                // when the cell is gone.
                if (view instanceof DynamicHeightImageView) {
                    ((DynamicHeightImageView) view).setHeightRatio(ratio);
                }
            }
        });
        return imageView;
    }
}
