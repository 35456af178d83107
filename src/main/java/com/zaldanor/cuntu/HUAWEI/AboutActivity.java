/*
 * Shows the about screen: it tints the header through TheTool, writes the installed version name
 * into a text view and plays a short rotation on the image once the layout is set.
 * getAppVersionName is static, so other screens can read the version the same way.
 */
package com.zaldanor.cuntu.HUAWEI;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;

public class AboutActivity extends AppCompatActivity {
    private Context context ;
    private TheTool theTool;
    private ImageView img;
    private TextView versionText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        context = this;
        theTool = new TheTool(context);
        theTool.setHeadColor(context);
        
        img = findViewById(R.id.about_img);
        
        versionText = findViewById(R.id.about_1);
        
        versionText.setText("版本："+getAppVersionName(context));

        startRotationAnimation();
    }
    
    /**
     * Asks the package manager for this package's own info with no flags. Any failure is swallowed
     * and leaves null, which the caller then prints as the text null after the label.
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }
    private void startRotationAnimation() {
        // Turns the image from 45 degrees anticlockwise back to upright over 800 ms, slow at both
        // ends.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(img, "rotation", -45f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(800); 
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator()); 
        animatorSet.playTogether(rotation); 

        animatorSet.start(); // 开始动画
    }
}
