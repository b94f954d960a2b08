package com.lanvaria.gpskai.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.core.listener.ItemClickListener;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FileInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The row of thumbnails of the pictures taken so far (the panorama shots): each item shows the
 * picture saved at its FileInfo's key, decoded small. Taps and long presses go to the listener.
 */
public class DeviceMediaThumbAdapter extends RecyclerView.Adapter<DeviceMediaThumbAdapter.ThumbHolder> {
    /** The longest side a thumbnail is decoded to, at least. */
    private static final int THUMB_SIZE = 128;

    private final List<FileInfo> items = new ArrayList<>();
    private ItemClickListener listener;

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the list; call notifyDataSetChanged() afterwards. */
    public void setData(List<FileInfo> data) {
        items.clear();
        if (data != null) items.addAll(data);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_media_thumb, parent, false);
        return new ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ThumbHolder holder, int position) {
        holder.image.setImageBitmap(decodeThumb(items.get(position).getKey()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(v, pos);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (listener == null || pos == RecyclerView.NO_POSITION) return false;
                listener.onItemLongClick(v, pos);
                return true;
            }
        });
    }

    /** Decodes the picture at path, halved until its longest side is near THUMB_SIZE; null if unreadable. */
    private static Bitmap decodeThumb(String path) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longest / (sample * 2) >= THUMB_SIZE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(path, options);
    }

    /** Decodes the file through a stream of its own; null if it cannot be read. */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    static class ThumbHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ThumbHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_thumb_image);
        }
    }
}
