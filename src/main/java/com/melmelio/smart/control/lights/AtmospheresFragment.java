/*
 * Shows a grid of bundled images and, when one is tapped, extracts its main tones and sends one
 * colour to each light. onActivityCreated decodes every image named in the resource arrays into an
 * Atmosphere and places it in the private ArrayAdapter. onItemClick downscales the chosen bitmap
 * and starts an asynchronous PixelizedImageResolver, kept in mResolver so that only the latest tap
 * can deliver colours. The success callback builds the controller list, expanding a group into its
 * mesh devices when mesh is enabled. It then cycles through the returned colours, forcing full
 * brightness, and onDestroyView cancels any resolver still running.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.tone.resolver.resolver.Pixel;
import com.melmelio.smart.tone.resolver.resolver.PixelizedImageResolver;
import com.melmelio.smart.tone.resolver.resolver.ToneResolver;
import com.melmelio.smart.tone.resolver.resolver.interceptors.ColorInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.SimilarToneRemover;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AtmospheresFragment extends DeviceControlFragment implements AdapterView.OnItemClickListener {

    /**
     * Longest side, in pixels, that a tapped image is shrunk to before tone resolution; smaller
     * images are used at their own size.
     */
    private static final int DST_SIZE = 192; // px
    /**
     * The same threshold goes to both ColorInterceptors (for black and for white) and to
     * SimilarToneRemover, so all three filters work with one distance.
     */
    private static final int JND = 150;      // just noticeable difference

    private GridView mGridView;
    private Adapter mAdapter;
    /**
     * Non-null only between starting a resolution and its success, failure or cancel, which lets
     * onItemClick and onDestroyView cancel the one in flight.
     */
    private ToneResolver mResolver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_atmospheres, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new Adapter(getActivity());

        Resources resources = getResources();
        // The images and names arrays are read by the same index, so names needs at least as many
        // entries as images.
        TypedArray images = resources.obtainTypedArray(R.array.atmospheres_images);
        String[] names = resources.getStringArray(R.array.atmospheres_names);

        for (int i = 0; i < images.length(); i++) {
            try {
                // An image that runs out of memory while decoding is skipped along with its name,
                // so the grid can hold fewer items than the array.
                Bitmap image = BitmapFactory.decodeResource(resources, images.getResourceId(i, 0));
                Atmosphere atmosphere = new Atmosphere(image, names[i]);
                mAdapter.add(atmosphere);
            } catch (OutOfMemoryError e) {
            }
        }

        // Recycling is allowed here because every resource id has already been read in the loop.
        images.recycle();

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mResolver != null) {
            mResolver.cancel();
            mResolver = null;
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
        // not implemented
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cancelling the earlier resolution keeps a quick second tap from letting two success
        // callbacks write colours.
        if (mResolver != null) {
            mResolver.cancel();
            mResolver = null;
        }

        Atmosphere atmosphere = mAdapter.getItem(position);
        // For example, an 800x600 image becomes 192x144 before it is resolved.
        Bitmap image = atmosphere != null ? createScaledBitmap(atmosphere.image, DST_SIZE) : null;

        mResolver = new PixelizedImageResolver()
                .addInterceptor(new ColorInterceptor(new Pixel(0xFF000000), JND))
                .addInterceptor(new ColorInterceptor(new Pixel(0xFFFFFFFF), JND))
                .setPostProcessor(new SimilarToneRemover(JND))
                .setOnSuccessListener(new ToneResolver.OnSuccess() {
                    @Override
                    public void onColorsAvailable(Bitmap bitmap, List<Map.Entry<Pixel, Integer>> colors) {
                        // Clearing the field first marks this resolution as finished, so a later
                        // tap or onDestroyView does not cancel a resolver that has already
                        // completed.
                        mResolver = null;
                        List<DeviceController> controllers = new ArrayList<DeviceController>();;

                        // For a mesh group the list starts as a copy of the fragment's
                        // controllers, and each mesh device in the group adds the DeviceManager
                        // controller for that device; the currently connected controller is
                        // removed first when it belongs to that device.
                        if(DeviceManager.getInstance().isMeshEnabled() && getItem().isGroup()){
                            for(DeviceController x : getControllers()){
                                controllers.add(x);
                            }
                            final GroupItem groupItem = (GroupItem) getItem();
                            for(DeviceItem deviceItem : groupItem.deviceItems){
                                if(DeviceUtils.isMeshDevice(deviceItem.device)){

                                    if(DeviceManager.getInstance().getConnectedController() != null &&
                                            DeviceManager.getInstance().getConnectedController().getDevice().equals(deviceItem.device)
                                    ){
                                        controllers.remove(DeviceManager.getInstance().getConnectedController());
                                    }
                                    controllers.add(DeviceManager.getInstance().getController(deviceItem.device,false));
                                }
                            }

                        }else{
                            // Outside the mesh-group case this is the fragment's own list from
                            // getControllers rather than the copy built above.
                            controllers = getControllers();
                        }

                        for (int i = 0; i < controllers.size(); i++) {
                            // Colours are handed out by index modulo the colour count: with 5
                            // controllers and 2 colours, the controllers get colours 0, 1, 0, 1,
                            // 0.
                            Map.Entry<Pixel, Integer> item = colors.get(i % colors.size());
                            int color = item.getKey().getColor();

                            float[] hsv = new float[3];
                            Color.colorToHSV(color, hsv);
                            // Raising the HSV value to 1 keeps hue and saturation but gives full
                            // brightness; for example, 0xFF800000 becomes 0xFFFF0000.
                            hsv[2] = 1f; // force maximum lightness
                            color = Color.HSVToColor(hsv);

                            controllers.get(i).write("color", color);
                            Bundle bundle = null;
                            // One "Theme" event with no parameters is logged for each controller
                            // written.
                            FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("Theme",bundle);
                        }
                    }
                })
                .setOnFailureListener(new ToneResolver.OnFailure() {
                    @Override
                    public void onFailure(Bitmap bitmap) {
                        // On failure only the field is cleared, and no colour is written.
                        mResolver = null;
                    }
                });

        mResolver.resolveAsync(image);
    }

    /**
     * Scales by size divided by the longer side, rounding each dimension; an 800x600 bitmap with
     * size 192 gets scale 0.24 and becomes 192x144. A bitmap whose longer side is at most size is
     * returned as the same object, and the false filter flag means no filtering is applied while
     * scaling.
     */
    private Bitmap createScaledBitmap(Bitmap bitmap, int size) {
        int dstWidth  = bitmap.getWidth();
        int dstHeight = bitmap.getHeight();
        int maxSize   = Math.max(dstWidth, dstHeight);

        if (maxSize > size) {
            float scale = (float) size / maxSize;
            dstWidth    = Math.round(dstWidth  * scale);
            dstHeight   = Math.round(dstHeight * scale);
            bitmap      = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
        }

        return bitmap;
    }

    /**
     * Passes resource id 0 to the superclass because getView inflates its own cell layout; the
     * ViewHolder stored as the view's tag lets a recycled cell skip findViewById.
     */
    private static class Adapter extends ArrayAdapter<Atmosphere> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.grid_item_atmosphere, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Atmosphere atmosphere = getItem(position);
            if (atmosphere != null) {
                holder.image.setImageBitmap(atmosphere.image);
                holder.name.setText(atmosphere.name);
            }

            return convertView;
        }

        private static class ViewHolder {

            public ImageView image;
            public TextView  name;

            public ViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.image);
                name  = (TextView)  view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Holds the full-size decoded bitmap, which is both drawn in the grid and the source that
     * onItemClick scales for resolution.
     */
    private class Atmosphere {

        public Bitmap image;
        public String name;

        Atmosphere(Bitmap image, String name) {
            this.image = image;
            this.name  = name;
        }
    }
}
