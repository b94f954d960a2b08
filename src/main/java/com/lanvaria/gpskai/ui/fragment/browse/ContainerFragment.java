/*
 * Lists the camera's media files in a RecyclerView, with a date header row before each day's files
 * and a thumbnail for each file. onStart registers the fragment on the EventBus and sends the
 * file-list request. The FILE_LIST reply reaches onCommand, which groups the files into dateBeans,
 * flattens them into rows, refreshes the adapter and asks ThumbnailManager for thumbnails. Each
 * thumbnail arrives through thumbCallback into the thumbnails map and triggers a full redraw.
 * FileAdapter reads rows and thumbnails on every bind, and onStop unregisters, so replies that
 * arrive while the fragment is stopped are not handled.
 */
package com.lanvaria.gpskai.ui.fragment.browse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.callback.EventBus;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DateBean;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.ThumbnailManager;
import com.lanvaria.sdk.device.thumb.ThumbCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gallery: the camera's files grouped by date, each with its thumbnail from the camera.
 */
public class ContainerFragment extends BaseFragment implements CmdCallback<CmdInfo> {
    private static final String TAG = ContainerFragment.class.getSimpleName();
    /**
     * Rebuilt from scratch on each FILE_LIST reply and used only to build rows.
     */
    private final List<DateBean> dateBeans = new ArrayList<>();
    /**
     * The flattened list the adapter shows: a String is a date header and a FileInfo is a file
     * row, and the runtime type alone decides the view type.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Keyed by path rather than position, so a thumbnail still finds its row after the rows are
     * rebuilt; nothing here removes entries, so the map keeps them across list refreshes.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<>();
    private final FileAdapter adapter = new FileAdapter();

    private final ThumbCallback<FileInfo> thumbCallback = new ThumbCallback<FileInfo>() {
        @Override
        public void onStart() {
        }

        @Override
        public void onThumbnail(FileInfo item, byte[] jpeg) {
            // decodeByteArray returns null for bytes it cannot decode, and a null entry binds like
            // a missing one, so the row shows the placeholder.
            thumbnails.put(item.getPath(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            // Redraws the whole list, because the row position of item is not tracked here.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String msg) {
            Logger.e(TAG, "Thumbnail error: " + msg);
        }
    };

    public ContainerFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView fileList = (RecyclerView) inflater.inflate(R.layout.fragment_container, container, false);
        fileList.setLayoutManager(new LinearLayoutManager(getContext()));
        fileList.setAdapter(adapter);
        return fileList;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        // Registration comes first, so the reply to this request finds the fragment already
        // listening.
        CameraController.getInstance().tryToRequestMediaFiles(0, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // 1 means the request went out; any other code is only logged, and the list stays
                // as it was.
                if (code != 1) Logger.e(TAG, "Send failed");
            }
        });
    }

    @Override
    public void onStop() {
        EventBus.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public void onCommand(CmdInfo info) {
        // Other topics on the shared bus, and replies whose status is not the string 0, are
        // ignored and leave the current rows untouched.
        if (!"FILE_LIST".equals(info.getTopic()) || !"0".equals(info.getParams().get("status"))) return;
        List<FileInfo> files = Arrays.asList(new Gson().fromJson(info.getParams().get("list"), FileInfo[].class));
        dateBeans.clear();
        for (FileInfo file : files) {
            DateBean bean = new DateBean();
            // The first ten characters of createTime are the grouping key, so createTime must be
            // at least that long or substring throws; files that share this prefix share one
            // header.
            bean.setDate(file.getCreateTime().substring(0, 10));
            // indexOf compares beans with DateBean.equals; on a hit, the new bean is dropped and
            // the file goes into the stored one.
            int i = dateBeans.indexOf(bean);
            if (i < 0) {
                dateBeans.add(bean);
            } else {
                bean = dateBeans.get(i);
            }
            bean.files.add(file);
        }
        // Headers follow the order in which each date's first file appears in the reply, and files
        // keep reply order under their header.
        rows.clear();
        for (DateBean bean : dateBeans) {
            rows.add(bean.date);
            rows.addAll(bean.files);
        }
        // The adapter is notified before thumbnails are requested, so the rows appear at once with
        // placeholders.
        adapter.notifyDataSetChanged();
        ThumbnailManager.getInstance().requestCoverThumbs(files, thumbCallback);
    }

    /** Rows: a date heads the files of that date. */
    private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // 0 means a date header and 1 a file row; onCreateViewHolder picks the layout from
            // this value.
            return rows.get(position) instanceof String ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.item_date : R.layout.item_file;
            // An empty anonymous ViewHolder is enough, because binding looks views up through
            // itemView each time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            // The root of the header layout must itself be the TextView, since the cast applies to
            // itemView directly.
            if (row instanceof String) {
                ((TextView) holder.itemView).setText((String) row);
                return;
            }
            FileInfo file = (FileInfo) row;
            ((TextView) holder.itemView.findViewById(R.id.file_name)).setText(file.getName());
            ImageView thumb = holder.itemView.findViewById(R.id.file_thumb);
            Bitmap bitmap = thumbnails.get(file.getPath());
            if (bitmap != null) {
                thumb.setImageBitmap(bitmap);
            } else {
                // The placeholder must be set explicitly because a recycled holder still shows the
                // previous file's image.
                thumb.setImageResource(R.drawable.thumb_placeholder);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
