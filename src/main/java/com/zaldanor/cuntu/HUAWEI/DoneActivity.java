/*
 * Hosts three tabs in one container (text, images and video) for the data passed in the starting
 * intent, with the images tab chosen first. The header frames switch tabs through changeMod, which
 * restyles the header and shows one fragment while hiding the others in a single transaction.
 * Fragments are created only when first chosen and are then kept, so switching back reuses them.
 * The video fragment is told of each switch before it happens, and getTheData exposes the intent's
 * data.
 */
package com.zaldanor.cuntu.HUAWEI;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zaldanor.cuntu.HUAWEI.DoneFragment.ImgFragment;
import com.zaldanor.cuntu.HUAWEI.DoneFragment.TextFragment;
import com.zaldanor.cuntu.HUAWEI.DoneFragment.VideoFragment;
import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

public class DoneActivity extends AppCompatActivity {
    
    private Context context;
    public TheTool theTool;
    public XmlSettings xmlSettings;
    /**
     * Read from the Serializable extra under the key data. It stays null if the starting intent
     * carries none, and getTheData then returns null.
     */
    private TheData theData;
    
    private FrameLayout flHead1,flHead2,flHead3;
    private TextView tvHead1,tvHead2,tvHead3;
    /**
     * Tab shown: 1 is text, 2 is images, and any other value is video.
     */
    private int mod;
    private TextFragment textFragment;
    private ImgFragment imgFragment;
    private VideoFragment videoFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);
        
        // After a recreation the fragment manager has restored the tabs, so they are found by tag
        // and changeMod adds none twice.
        textFragment = (TextFragment) getSupportFragmentManager().findFragmentByTag("1");
        imgFragment = (ImgFragment) getSupportFragmentManager().findFragmentByTag("2");
        videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag("3");
        
        context = this;
        theTool = new TheTool(context);
        xmlSettings = new XmlSettings(context);
        theData = (TheData) getIntent().getSerializableExtra("data");
        mod = 2;
        theTool.setHeadColor(context);
        
        bindView();
        bindButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the current tab on every resume, including the first. On a fresh start this is
        // what creates the images fragment, since no tab exists before this point.
        changeMod(mod);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The previews go on loading while the screen is away, and their thread ends with it.
        // Swallows anything stopLoading throws, including the null case before the image fragment
        // has been created.
        try{
            imgFragment.stopLoading();
        }catch (Exception e){}
    }

    private void bindView(){
        flHead1 = findViewById(R.id.done_head_1);
        flHead2 = findViewById(R.id.done_head_2);
        flHead3 = findViewById(R.id.done_head_3);
        tvHead1 = findViewById(R.id.done_head_1_t);
        tvHead2 = findViewById(R.id.done_head_2_t);
        tvHead3 = findViewById(R.id.done_head_3_t);
    }

    private void bindButton(){
        // Each header click first tells the video fragment, if one exists, whether the video tab
        // is the target: 1 for it, 0 for the other two.
        flHead1.setOnClickListener((l)->{
            if (videoFragment != null){
                videoFragment.changeVideoIng(0);
            }
            changeMod(1);
        });
        flHead2.setOnClickListener((l)->{
            if (videoFragment != null){
                videoFragment.changeVideoIng(0);
            }
            changeMod(2);
        });
        flHead3.setOnClickListener((l)->{
            if (videoFragment != null){
                videoFragment.changeVideoIng(1);
            }
            changeMod(3);
        });
    }

    /**
     * Styles the chosen header with the highlight drawable and colour and the other two plain,
     * then shows its fragment. Any value other than 1 or 2 selects video.
     */
    private void changeMod(int m){
        mod = m;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mod == 1){
            flHead1.setBackground(getResources().getDrawable(R.drawable.d_head_pan,null));
            flHead2.setBackground(getResources().getDrawable(R.drawable.main_clear_pan,null));
            flHead3.setBackground(getResources().getDrawable(R.drawable.main_clear_pan,null));
            tvHead1.setTextColor(getResources().getColor(R.color.pan_b,null));
            tvHead2.setTextColor(getResources().getColor(R.color.black,null));
            tvHead3.setTextColor(getResources().getColor(R.color.black,null));

            if (textFragment == null){
                textFragment = new TextFragment();
                // The tag must match the lookup in onCreate, or restored fragments would not be
                // found and a second copy would be added.
                ft.add(R.id.done_fragment,textFragment,"1");
            }
            // Runs after the add, so the new fragment is hidden with the rest and then shown by
            // the next call in the same transaction. The net result is that only the chosen tab is
            // visible.
            hideFragment(ft);
            ft.show(textFragment).commit();
        }else if (mod == 2){
            flHead1.setBackground(getResources().getDrawable(R.drawable.main_clear_pan,null));
            flHead2.setBackground(getResources().getDrawable(R.drawable.d_head_pan,null));
            flHead3.setBackground(getResources().getDrawable(R.drawable.main_clear_pan,null));
            tvHead1.setTextColor(getResources().getColor(R.color.black,null));
            tvHead2.setTextColor(getResources().getColor(R.color.pan_b,null));
            tvHead3.setTextColor(getResources().getColor(R.color.black,null));

            if (imgFragment == null){
                imgFragment = new ImgFragment();
                ft.add(R.id.done_fragment,imgFragment,"2");
            }
            hideFragment(ft);
            ft.show(imgFragment).commit();
        }else {
            /** 视频 */
            flHead1.setBackground(getResources().getDrawable(R.drawable.main_clear_pan,null));
            flHead2.setBackground(getResources().getDrawable(R.drawable.main_clear_pan,null));
            flHead3.setBackground(getResources().getDrawable(R.drawable.d_head_pan,null));
            tvHead1.setTextColor(getResources().getColor(R.color.black,null));
            tvHead2.setTextColor(getResources().getColor(R.color.black,null));
            tvHead3.setTextColor(getResources().getColor(R.color.pan_b,null));

            if (videoFragment == null){
                videoFragment = new VideoFragment();
                ft.add(R.id.done_fragment,videoFragment,"3");
            }
            hideFragment(ft);
            ft.show(videoFragment).commit();
        }
    }
    
    /**
     * Only fragments already created are hidden; a null one was never added to the transaction.
     */
    private void hideFragment(FragmentTransaction ft){
        if (textFragment != null){
            ft.hide(textFragment);
        }
        if (imgFragment != null){
            ft.hide(imgFragment);
        }
        if (videoFragment != null){
            ft.hide(videoFragment);
        }
    }
    
    /**
     * Returns the intent's data as read in onCreate, possibly null.
     */
    public TheData getTheData(){
        return theData;
    }
}
