/*
 * Browses a fixed download folder on external storage as a grid of its subfolders and its .jpg and
 * .mp4 files. show lists one directory through getHisData, hands the entries to a fresh MyAdapter,
 * and switches between the grid and an empty-state panel. Tapping a folder calls show again, and
 * doBack climbs one level until it reaches masterPath. Tapping an image or video opens it in an
 * outside app through a FileProvider URI; a long press confirms, deletes recursively, then drops
 * the row. viewHolderHigh caches the cell height for the current column count, and doF5 resets it.
 */
package com.zaldanor.cuntu.HUAWEI.MainFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldanor.cuntu.HUAWEI.MainActivity;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.zaldanor.cuntu.HUAWEI.R;
import com.zaldanor.cuntu.HUAWEI.TheImgData.HistoryData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainFragment1 extends Fragment {
    /**
     * Root folder. show and doBack compare path against it with exact string equality, so both
     * must be built the same way.
     */
    private String masterPath;
    /**
     * Directory currently on screen. show updates it, and doF5 reloads it.
     */
    private String path;
    private XmlSettings xmlSettings;
    private Context context;
    private LinearLayout llNull;
    private TextView tvPath, tvShow;
    private RecyclerView recyclerView;
    private MyAdapter myAdapter;
    private GridLayoutManager myGridLayoutManager;
    /**
     * Cached image-panel height. Zero means the next bind recomputes it from the grid width.
     */
    private int viewHolderHigh;
    /**
     * Column count last applied to the layout manager. doF5 compares it with the stored setting.
     */
    private int lieNum;

    public MainFragment1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context must be set before XmlSettings and bindView, because bindView builds the
        // GridLayoutManager from context and lieNum. Since lieNum already matches the setting
        // here, the first doF5 only loads the root listing.
        View view = inflater.inflate(R.layout.fragment_main_1, container, false);
        context = getActivity();
        xmlSettings = new XmlSettings(context);
        masterPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/存图大师";
        path = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/存图大师";
        lieNum = xmlSettings.getHisLieNum();
        bindView(view);
        doF5();
        return view;
    }

    private void bindView(View view) {
        llNull = view.findViewById(R.id.main_left_null);
        tvPath = view.findViewById(R.id.main_left_path);
        tvShow = view.findViewById(R.id.main_left_show);
        recyclerView = view.findViewById(R.id.main_left_rv);
        myGridLayoutManager = new GridLayoutManager(context, lieNum);
        recyclerView.setLayoutManager(myGridLayoutManager);
    }

    /**
     * If the saved column count changed, this builds a new layout manager and zeroes
     * viewHolderHigh so the cell height is recomputed for the new span. Any exception is swallowed
     * and the previous view stays.
     */
    public void doF5() {
        try {
            if (xmlSettings.getHisLieNum() != lieNum) {
                viewHolderHigh = 0;
                lieNum = xmlSettings.getHisLieNum();
                myGridLayoutManager = new GridLayoutManager(context, lieNum);
                recyclerView.setLayoutManager(myGridLayoutManager);
            }
            show(path);
        } catch (Exception e) {
        }
    }

    private void show(String tem) {
        path = tem;
        // Removes everything before the first "/Download/<root>" or "/download/<root>". For
        // example, "/storage/emulated/0/Download/<root>/a" is shown as "/Download/<root>/a".
        tvPath.setText(Pattern.compile("^.*?(?=/(?:D|d)ownload/存图大师)").matcher(path).replaceFirst(""));
        List<HistoryData> historyDataList = getHisData(path);
        // null means listing failed and empty means nothing qualified; both show the empty panel.
        // At the root the path label is hidden and one message appears; in a subfolder the path
        // stays visible with a different message.
        if (historyDataList == null || historyDataList.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            llNull.setVisibility(View.VISIBLE);
            if (path.equals(masterPath)) {
                tvPath.setVisibility(View.GONE);
                tvShow.setText("未曾获取过素材");
            } else {
                tvPath.setVisibility(View.VISIBLE);
                tvShow.setText("该文件夹为空");
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tvPath.setVisibility(View.VISIBLE);
            llNull.setVisibility(View.GONE);
            // Each listing gets a new adapter over its own list, so removals never carry over
            // between directories.
            myAdapter = new MyAdapter(historyDataList);
            recyclerView.setAdapter(myAdapter);
        }

    }

    /**
     * Directories become mod 1. Files whose name contains ".mp4" become mod 3, those containing
     * ".jpg" become mod 2, and any other file is skipped. Because contains is used, "a.mp4.txt"
     * counts as a video. Entries keep File.list order, and any exception returns null instead of a
     * partial list.
     */
    private List<HistoryData> getHisData(String path) {
        List<HistoryData> list = new ArrayList<>();
        File file = new File(path);
        try {
            // list() returns null when the path is not a readable directory. The loop then throws,
            // and the catch below turns that into a null result.
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                HistoryData historyData = new HistoryData();
                String fileName = files[i];
                File temFile = new File(file, fileName);
                if (temFile.isFile()) {
                    if (fileName.contains(".mp4")) {
                        historyData.mod = 3;
                    } else if (fileName.contains(".jpg")) {
                        historyData.mod = 2;
                    } else {
                        continue;
                    }
                } else {
                    historyData.mod = 1;
                }
                historyData.name = fileName;
                historyData.path = temFile.toString();
                list.add(historyData);
            }
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    /**
     * Holders are recycled, so bind sets the click handlers again for each entry. The folder
     * handler calls show, which replaces the whole adapter.
     */
    private class MyHolder extends RecyclerView.ViewHolder {
        private ImageView ivImg;
        private TextView tvName, tvMask;
        private LinearLayout llRoot;

        public MyHolder(@NonNull View itemView) {
            super(itemView);
            llRoot = itemView.findViewById(R.id.holder_history_root);
            ivImg = itemView.findViewById(R.id.holder_history_img);
            tvMask = itemView.findViewById(R.id.holder_history_mask);
            tvName = itemView.findViewById(R.id.holder_history_text);
        }

        public void bind(HistoryData data) {
            tvName.setText(data.name);
            if (data.mod == 1) {
                tvMask.setText("文件夹");
                tvMask.setBackground(getResources().getDrawable(R.drawable.mask_folder, null));
                setImg(ivImg, data.path, 1);
                llRoot.setOnClickListener(v -> show(data.path));
            } else if (data.mod == 2) {
                tvMask.setText("图片");
                tvMask.setBackground(getResources().getDrawable(R.drawable.mask_img, null));
                setImg(ivImg, data.path, 2);
                llRoot.setOnClickListener(v -> {
                    // The authority string must match a provider declared for the app, or
                    // getUriForFile throws. The grant flags let the viewer read and write the file
                    // through the content URI.
                    Uri contentUri = FileProvider.getUriForFile(context, "com.zaldanor.cuntu.HUAWEI.provider", new File(data.path));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "image/*");
                    try {
                        startActivity(intent);
                    } catch (Exception error) {
                        ((MainActivity) context).theTool.putToastOf5("未找到图片查看应用");
                    }
                });
            } else if (data.mod == 3) {
                tvMask.setText("视频");
                tvMask.setBackground(getResources().getDrawable(R.drawable.mask_video, null));
                setImg(ivImg, data.path, 3);
                llRoot.setOnClickListener(v -> {
                    Uri contentUri = FileProvider.getUriForFile(context, "com.zaldanor.cuntu.HUAWEI.provider", new File(data.path));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "video/*");
                    try {
                        startActivity(intent);
                    } catch (Exception error) {
                        ((MainActivity) context).theTool.putToastOf5("未找到视频播放应用");
                    }
                });
            }
            // Every mod gets the long-press handler, and for a folder delFile removes its whole
            // tree.
            llRoot.setOnLongClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("确定删除此项吗？");
                builder.setPositiveButton("确定", (dialog, which) -> {
                    delFile(new File(data.path));
                    // The position is read when the user confirms, after the file has been
                    // deleted, and that entry is then dropped from the adapter list; an entry
                    // still on disk stays.
                    if (!new File(data.path).exists()) {
                        doF5AboutDel(getAdapterPosition());
                    }
                });
                builder.setNegativeButton("取消", (dialog, which) -> {
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // getButton returns the dialog's buttons only after show(), so the recoloring must
                // come after it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.red));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.black));
                return true;
            });
        }
    }

    /**
     * Holds the list built by show. removeItem changes that same list, which keeps positions in
     * step with notifications.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyHolder> {
        private List<HistoryData> data;

        public MyAdapter(List<HistoryData> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return new MyHolder(inflater.inflate(R.layout.holder_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // The image panel's height is set to one column's width, minus twice its left padding
            // and twice its left margin. For example, width 1080 over 3 columns with padding 8 and
            // margin 4 gives 360 − 16 − 8 = 336. The value is computed on the first bind and
            // reused until doF5 resets it.
            View imgPan = holder.itemView.findViewById(R.id.holder_history_img_pan);
            ViewGroup.LayoutParams lp = imgPan.getLayoutParams();
            if (viewHolderHigh == 0) {
                viewHolderHigh = (myGridLayoutManager.getWidth() / myGridLayoutManager.getSpanCount())
                        - (imgPan.getPaddingLeft() * 2)
                        - ((ViewGroup.MarginLayoutParams) lp).leftMargin * 2;
            }
            lp.height = viewHolderHigh;
            holder.bind(data.get(position));
        }

        /**
         * Returns the remaining count, which doF5AboutDel passes as the range to rebind.
         */
        public int removeItem(int i) {
            data.remove(i);
            return data.size();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Returns false at the root so the caller can handle back itself. Otherwise it cuts the last
     * segment, so ".../<root>/a/b" shows ".../<root>/a".
     */
    public boolean doBack() {
        if (path.equals(masterPath)) {
            return false;
        }
        show(Pattern.compile("/[^/]*?$").matcher(path).replaceFirst(""));
        return true;
    }

    /**
     * Notifies the removal, then marks rows from i onward as changed so shifted holders rebind
     * with their new getAdapterPosition.
     */
    public void doF5AboutDel(int i) {
        int size = myAdapter.removeItem(i);
        myAdapter.notifyItemRemoved(i);
        myAdapter.notifyItemRangeChanged(i, size);
    }

    /**
     * Deletes depth first: files are removed, subfolders recurse, and the directory itself goes
     * last, because File.delete only removes an empty directory. Failed deletions are ignored, and
     * the caller checks exists() afterwards.
     */
    private void delFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            try {
                File[] files = file.listFiles();
                for (File temFile : files) {
                    if (temFile.isFile()) {
                        temFile.delete();
                    } else if (temFile.isDirectory()) {
                        delFile(temFile);
                    }
                }
            } catch (Exception e) {
            }
        }
        file.delete();
    }

    /**
     * For a folder, the first .mp4 or .jpg file in listing order supplies the thumbnail, and
     * nested folders are not searched. A video frame is taken at 2000 microseconds, using the
     * nearest sync frame at or before it. The placeholder is used on any exception, and for a
     * folder with no matching file.
     */
    private void setImg(ImageView ivImg, String path, int mod) {
        if (mod == 1) {
            try {
                File file = new File(path);
                String[] files = file.list();
                for (int i = 0; i < files.length; i++) {
                    String fileName = files[i];
                    File temFile = new File(file, fileName);
                    if (temFile.isFile()) {
                        if (fileName.contains(".mp4")) {
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            media.setDataSource(temFile.getPath());
                            ivImg.setImageBitmap(media.getFrameAtTime(2000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC));
                            media.release();
                            return;
                        } else if (fileName.contains(".jpg")) {
                            ivImg.setImageBitmap(BitmapFactory.decodeFile(temFile.getPath()));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else if (mod == 2) {
            try {
                ivImg.setImageBitmap(BitmapFactory.decodeFile(path));
                return;
            } catch (Exception e) {
            }
        } else if (mod == 3) {
            try {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(path);
                ivImg.setImageBitmap(media.getFrameAtTime(2000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC));
                media.release();
                return;
            } catch (Exception e) {
            }
        }
        // Reached only when no branch above returned: a failed decode or retrieval, or a folder
        // with nothing to preview.
        ivImg.setImageDrawable(getResources().getDrawable(R.drawable.what, null));
    }
}
