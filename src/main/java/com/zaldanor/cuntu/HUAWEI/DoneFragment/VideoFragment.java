/*
 * Plays the video URL from the activity's shared TheData in a VideoView with a MediaController,
 * and lets members queue it with DownloadManager. An empty video string hides the player and shows
 * tvNone; the download button then only shows a toast, and changeVideoIng does nothing. The public
 * changeVideoIng pauses and hides the player, or resumes and shows it.
 */
package com.zaldanor.cuntu.HUAWEI.DoneFragment;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.zaldanor.cuntu.HUAWEI.DoneActivity;
import com.zaldanor.cuntu.HUAWEI.R;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

public class VideoFragment extends Fragment {

    private TextView tvNone;
    private VideoView vvPlay;
    private FrameLayout flDownload;


    private MediaController mediaController;
    private TheData theData;
    private DoneActivity activity;

    /**
     * 0 until this view has enqueued the video, then 1; onCreateView sets it back to 0, so a
     * recreated view can enqueue the video again.
     */
    private int mod;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_video, container, false);
        activity=(DoneActivity) getActivity();
        theData=activity.getTheData();
        mod=0;
        bindView(view);
        bindButton();
        setVideo();
        return view;
    }

    private void bindView(View view) {
        tvNone=view.findViewById(R.id.f_video_none);
        vvPlay=view.findViewById(R.id.f_video_play);
        flDownload=view.findViewById(R.id.f_video_download);
    }

    private void bindButton(){
        flDownload.setOnClickListener(v -> {
            if (theData.video.equals("")){
                activity.theTool.putToastOf5("未发现视频");
            }else{
                // Only a getVip() value of 1 may download; any other value shows a member-only
                // notice.
                if (activity.xmlSettings.getVip()==1){
                    // Enqueue the download only once per fragment
                    if (mod==0) {
                        DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri url = Uri.parse(theData.video);
                        DownloadManager.Request request = new DownloadManager.Request(url);
                        // Saved in the same 存图大师/<timeId>/ folder as the images, named from
                        // getNow() with a .mp4 extension.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                "存图大师/" + theData.timeId + "/" + activity.theTool.getNow() + ".mp4");
                        request.setTitle("存图大师");
                        request.setDescription("视频下载中");
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        downloadManager.enqueue(request);
                        mod=1;
                    }
                    // This toast shows on every member tap, including later taps that queue
                    // nothing new.
                    activity.theTool.putToastOf5("视频下载已开始");
                }else {
                    activity.theTool.putLongToastOf5("非会员仅能浏览视频，下载视频是会员功能");
                }
            }
        });
    }

    private void setVideo(){
        String videoUrl=theData.video;
        if (videoUrl.equals("")){
            tvNone.setVisibility(View.VISIBLE);
            vvPlay.setVisibility(View.GONE);
        }else {
            tvNone.setVisibility(View.GONE);
            vvPlay.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(videoUrl);
            vvPlay.setVideoURI(uri);
            mediaController=new MediaController(activity);
            vvPlay.setMediaController(mediaController);
            vvPlay.requestFocus();
            // Playback starts, streaming from the URL, as soon as the view is built.
            vvPlay.start();
        }
    }

    public void changeVideoIng(int state){
        // Without a video the VideoView never received a URI, so both branches are skipped.
        if (!theData.video.equals("")) {
            // A state of 1 resumes and shows the player; any other value pauses and hides it.
            if (state == 1) {
                Log.e("play", "1");
                vvPlay.start();
                vvPlay.setVisibility(View.VISIBLE);
            } else {
                Log.e("play", "0");
                vvPlay.pause();
                vvPlay.setVisibility(View.GONE);

            }
        }
    }


}
