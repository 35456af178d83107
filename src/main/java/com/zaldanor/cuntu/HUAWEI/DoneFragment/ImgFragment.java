/*
 * Shows the images held in the activity's shared TheData as a grid, lets the user mark them, and
 * hands the marked ones to the system DownloadManager. Each ImgData keeps a state in isD: 0 is
 * unmarked, 1 is marked, and 2 is already queued. The two buttons and each cell's click listener
 * move items between these states, then repaint the cells through MyHolder.setZhuangTai.
 * Thumbnails download one after another on a background HandlerThread, and each result goes as a
 * Message to ImgHandler on the main thread. ImgHandler stores the bitmap by position and paints
 * any bound cell for that position; cells bound later read it from bitmaps in showFace.
 */
package com.zaldanor.cuntu.HUAWEI.DoneFragment;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldanor.cuntu.HUAWEI.DoneActivity;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.zaldanor.cuntu.HUAWEI.R;
import com.zaldanor.cuntu.HUAWEI.TheImgData.ImgData;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImgFragment extends Fragment {

    private TheData theData;
    private DoneActivity activity;
    private RecyclerView recyclerView;
    private MyAdapter myAdapter;
    private GridLayoutManager myGridLayoutManager;
    private TextView tvNone;
    private FrameLayout
            flAll,
            flDownload;

    /**
     * Created in onCreateView on the main thread, so results posted from the worker thread are
     * handled where views may be touched.
     */
    private Handler imgHandler;






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_img, container, false);
        activity=(DoneActivity)getActivity();
        theData=activity.getTheData();
        // Per-view state starts over on each view creation: no holders, no bitmaps, and a cell
        // height of 0 so it is measured again.
        holders=new ArrayList<>();
        bitmaps=new ArrayList<>();
        viewHolderHigh=0;
        // A single worker thread runs the downloads posted by showImg one at a time in post order,
        // so result messages reach ImgHandler in position order.
        handlerThread=new HandlerThread("downloadImages");
        handlerThread.start();
        childHandler=new Handler(handlerThread.getLooper());
        imgHandler=new ImgHandler();




        // bindView must run first, because bindButton and setTheImg use the views it finds.
        bindView(view);
        bindButton();
        setTheImg();

        return view;
    }




    private void bindView(View view) {
        recyclerView=view.findViewById(R.id.f_img_rv);
        tvNone=view.findViewById(R.id.f_img_none);
        flAll=view.findViewById(R.id.f_img_all);
        flDownload=view.findViewById(R.id.f_img_download);
    }

    private void bindButton() {
        // Select every image not yet downloaded, or clear the selection if all are already selected
        flAll.setOnClickListener(v -> {
            // doneAll stays true only when no item is in state 0, and queued items do not count.
            // Example: states [0,1,2] give false, so the first branch marks the first two items;
            // states [1,2] give true, so the second branch unmarks the first item.
            boolean doneAll=true;
            for (ImgData imgData:theData.imgDatas){
                if (imgData.isD==0) {
                    doneAll = false;
                    break;
                }
            }
            if (!doneAll){
                for (ImgData imgData:theData.imgDatas){
                    // Queued items keep state 2 in both branches.
                    if (imgData.isD==2)continue;
                    imgData.isD=1;
                }
            }else {
                for (ImgData imgData:theData.imgDatas){
                    if (imgData.isD==2)continue;
                    imgData.isD=0;
                }
            }
            // Only holders that have been bound get repainted; other items pick up their new state
            // when bind runs for them.
            for (MyHolder holder:holders){
                holder.setZhuangTai();
            }
        });

        flDownload.setOnClickListener(v -> {
            // Collects the URLs and marks each chosen item as queued in the same pass, so a second
            // tap finds nothing in state 1 and enqueues nothing again.
            List<String> down=new ArrayList<>();
            for (ImgData imgData:theData.imgDatas){
                if (imgData.isD==1) {
                    // A getVip() value of 1 takes hdImg; any other value takes img.
                    if (activity.xmlSettings.getVip()==1)down.add(imgData.hdImg);
                    else down.add(imgData.img);
                    imgData.isD=2;
                }
            }
            if (down.size()<1)activity.theTool.putToastOf5("没有选中图片");
            else {
                DownloadManager downloadManager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                for (String ss:down){
                    Uri url=Uri.parse(ss);
                    DownloadManager.Request request=new DownloadManager.Request(url);
                    // Files go under the public Downloads folder in 存图大师/<timeId>/, named from
                    // getNow() with a .jpg extension.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "存图大师/"+theData.timeId+"/"+activity.theTool.getNow()+".jpg");
                    request.setTitle("存图大师");
                    request.setDescription("图片下载中");
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE| DownloadManager.Request.NETWORK_WIFI);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                }
                activity.theTool.putToastOf5("图片下载已开始");
                // The extra notice for non-members is skipped when theData.tag is "？".
                if (activity.xmlSettings.getVip()!=1&&!theData.tag.equals("？"))activity.theTool.putLongToastOf5("非会员仅能下载普清图片，下载高清原图是会员功能");
            }
            // Repaints so the newly queued cells show the ok drawable and lose their click
            // listener.
            for (MyHolder holder:holders){
                holder.setZhuangTai();
            }
        });
    }

    private void setTheImg(){
        // With an empty list the grid stays hidden, and no adapter is set and no download is
        // posted.
        if (theData.imgDatas.size()<1){
            tvNone.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else {
            tvNone.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            showRv();
        }
    }

    private void showRv(){
        // The span count is read from a new XmlSettings each time the grid is built.
        myGridLayoutManager=new GridLayoutManager(activity,new XmlSettings(activity).getLieNum());
        recyclerView.setLayoutManager(myGridLayoutManager);
        myAdapter=new MyAdapter(theData.imgDatas);
        recyclerView.setAdapter(myAdapter);
        int position=0;
        // Posts one thumbnail download per item, using the img field, in list order. The position
        // passed along is the index that ImgHandler and showFace later use to match bitmaps to
        // cells.
        for (ImgData imgData:theData.imgDatas){
            showImg(imgData.img,position);
            position++;
        }
    }











    /**
     * Wraps the shared imgDatas list directly, so state changes made by the buttons show on the
     * next bind.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyHolder>{

        private List<ImgData> data;

        public MyAdapter(List<ImgData> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater=LayoutInflater.from(activity);
            return new MyHolder(layoutInflater.inflate(R.layout.holder_img,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Cell height follows the column width, computed once
            if (viewHolderHigh==0){
                // Computed from the first bound cell and reused for all cells: grid width divided
                // by span count, minus twice the item's left padding and twice its left margin.
                // Example: a width of 1080 with 3 columns gives 360, and padding 8 with margin 4
                // gives 360-16-8=336. The cast requires the item's layout params to be
                // MarginLayoutParams. A result of 0 is measured again on the next bind.
                viewHolderHigh=myGridLayoutManager.getWidth()/ myGridLayoutManager.getSpanCount()-(holder.itemView.getPaddingLeft() * 2) - ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin*2;
            }
            layoutParams.height=viewHolderHigh;
            // Added on every bind, so a recycled holder can appear more than once; the loops over
            // holders then just repeat the same update for it.
            holders.add(holder);
            holder.bind(data.get(position),position);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }



    /**
     * One grid cell: imageView shows the thumbnail, and imagePan carries the state drawable as its
     * foreground and the click listener.
     */
    private class MyHolder extends RecyclerView.ViewHolder{

        public ImageView imageView;
        public FrameLayout imagePan;

        private ImgData imgData;

        /**
         * Adapter position of the bound item; ImgHandler compares it with the message id to find
         * the cell for a finished download.
         */
        public int num;

        public MyHolder(@NonNull View itemView) {
            super(itemView);
            imageView=itemView.findViewById(R.id.holder_img_img);
            imagePan=itemView.findViewById(R.id.holder_img_pan);
        }

        public void bind(ImgData imgData,int num){
            // Resets to the waiting look first because a recycled holder may still show the
            // previous item's bitmap; showFace reveals the image only if this position's bitmap
            // has arrived.
            imageView.setBackgroundColor(getResources().getColor(R.color.wait_show,null));
            imageView.setVisibility(View.GONE);

            this.num=num;
            this.imgData=imgData;
            setZhuangTai();
            showFace();
        }

        /**
         * Maps isD to the look: 0 is unmarked and clickable, 1 is marked and clickable, and 2 is
         * done with no click. Any other value leaves the cell as it was.
         */
        public void setZhuangTai(){
            if (imgData.isD==0){
                showWait();
            }else if (imgData.isD==1){
                showSelect();
            }else if (imgData.isD==2){
                showDone();
            }
        }

        private void showWait(){
            imagePan.setOnClickListener(new ClickImg());
            imagePan.setForeground(getResources().getDrawable(R.drawable.is_not_select,null));
        }

        private void showSelect(){
            imagePan.setOnClickListener(new ClickImg());
            imagePan.setForeground(getResources().getDrawable(R.drawable.is_select,null));
        }

        private void showDone(){
            // Sets state 2 itself, so calling this always leaves the item marked as queued.
            imgData.isD=2;
            // Removing the listener keeps a queued item from being toggled back.
            imagePan.setOnClickListener(null);
            imagePan.setForeground(getResources().getDrawable(R.drawable.ok,null));
        }

        public void doDownload(){
            showDone();
        }

        private class ClickImg implements View.OnClickListener{

            @Override
            public void onClick(View v) {
                // Only states 0 and 1 toggle here, because cells in state 2 have no listener.
                if (imgData.isD==0){
                    imgData.isD=1;
                    showSelect();
                }else if (imgData.isD==1){
                    imgData.isD=0;
                    showWait();
                }
            }
        }

        public void showFace(){
            // bitmaps gains one entry per finished download, in position order, so an index below
            // its size means this position's result is ready. The stored bitmap may be null if
            // fetching or decoding failed.
            if (num<bitmaps.size()){
                imageView.setImageBitmap(bitmaps.get(num));
                imagePan.setBackgroundColor(getResources().getColor(R.color.pan_ac,null));
                imageView.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Every holder that has been bound, used to repaint cells after state changes and to find the
     * cell for an arriving bitmap.
     */
    private List<MyHolder> holders;
    /**
     * Downloaded thumbnails indexed by grid position; an entry is null where the download failed.
     */
    private List<Bitmap> bitmaps;
    /**
     * Cell height in pixels, shared by all cells; 0 means not measured yet.
     */
    private int viewHolderHigh;

    /**
     * Handles messages on the main thread: msg.what is the grid position and msg.obj is the
     * decoded bitmap or null.
     */
    public class ImgHandler extends Handler{
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try {
                int num = msg.what;
                Bitmap bitmap = (Bitmap) msg.obj;
                // Results arrive in position order from the single worker, so num equals the
                // current size and this appends. A num past the size would throw, and the empty
                // catch swallows that and any other exception in this block.
                bitmaps.add(num,bitmap);


                // Paints each bound holder whose num matches; a cell bound later gets the bitmap
                // through showFace.
                for (MyHolder holder : holders) {
                    if (holder.num == num) {
                        holder.imageView.setImageBitmap(bitmap);
                        holder.imagePan.setBackgroundColor(getResources().getColor(R.color.pan_ac, null));
                        holder.imageView.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){}
        }
    }


    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Quits the worker's looper: queued downloads that have not started are dropped, and later
     * posts to childHandler do not run.
     */
    public void stopLoading(){
        handlerThread.getLooper().quit();
    }
    private void showImg(String url, int id){
        childHandler.post(() -> {
            // A malformed url leaves myURL null; openConnection then throws in the second try,
            // bitmap stays null, and a message is still sent.
            URL myURL = null;
            Bitmap bitmap = null;
            try {
                myURL = new URL(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which also ends up as a
                // null entry in bitmaps.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sending a message even for a null bitmap keeps one entry per position, so later
            // indexes in bitmaps stay aligned with grid positions.
            Message message=new Message();
            message.what=id;
            message.obj=bitmap;
            imgHandler.sendMessage(message);
        });
    }


}
