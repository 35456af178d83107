/*
 * Shows and edits stored display preferences on a screen of three-label rows. onCreate builds
 * TheTool and XmlSettings, then bindView fills each row's middle label from XmlSettings.
 * bindButton then attaches click handlers that write a new value back through XmlSettings and
 * update that label in the same step. Two rows cycle a count through 1 to 4, three rows flip a 0/1
 * flag, and a further label shows the package version name.
 */
package com.zaldanor.cuntu.HUAWEI;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;

public class SettingsActivity extends AppCompatActivity {
    private Context context;
    private TheTool theTool;
    private XmlSettings xmlSettings;

    /**
     * In each row the outer labels (_1 and _3) take clicks and the middle label (_2) shows the
     * current value.
     */
    private TextView tv11,tv12,tv13;
    private TextView tv151,tv152,tv153;
    private TextView tv21,tv22,tv23;
    private TextView tv31,tv32,tv33;
    private TextView tv41,tv42,tv43;
    private TextView tvVersion;
    private FrameLayout flPan6;


    /**
     * bindView must run before bindButton, because the listeners use the view fields that bindView
     * assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context=this;
        theTool=new TheTool(context);
        xmlSettings=new XmlSettings(context);
        theTool.setHeadColor(context);

        bindView();
        bindButton();
    }

    private void bindView() {
        tv11= findViewById(R.id.set_1_1);
        tv12= findViewById(R.id.set_1_2);
        tv13= findViewById(R.id.set_1_3);

        tv151= findViewById(R.id.set_15_1);
        tv152= findViewById(R.id.set_15_2);
        tv153= findViewById(R.id.set_15_3);

        tv21= findViewById(R.id.set_2_1);
        tv22= findViewById(R.id.set_2_2);
        tv23= findViewById(R.id.set_2_3);

        tv31= findViewById(R.id.set_3_1);
        tv32= findViewById(R.id.set_3_2);
        tv33= findViewById(R.id.set_3_3);

        tv41= findViewById(R.id.set_4_1);
        tv42= findViewById(R.id.set_4_2);
        tv43= findViewById(R.id.set_4_3);

        tvVersion=findViewById(R.id.set_version);
        tvVersion.setText("版本 "+getAppVersionName(context));

        flPan6= findViewById(R.id.set_6_pan);


        // The middle labels show XmlSettings as read here; after this, the click handlers keep
        // them in step by writing the setting and the label together.
        tv12.setText(String.valueOf(xmlSettings.getLieNum()));

        tv152.setText(String.valueOf(xmlSettings.getHisLieNum()));

        // A stored flag equal to 1 shows 开 (on); any other stored value shows 关 (off).
        if(xmlSettings.getAutoP()==1){
            tv22.setText("开");
        }else {
            tv22.setText("关");
        }

        if(xmlSettings.getMustShow()==1){
            tv32.setText("开");
        }else {
            tv32.setText("关");
        }

        if(xmlSettings.getTwo()==1){
            tv42.setText("开");
        }else {
            tv42.setText("关");
        }

    }

    private void bindButton() {
        // Decrementing wraps within 1 to 4: from 1 the value becomes 0, which is below 1, so 4 is
        // stored; a stored 0 or a negative value also lands on 4.
        tv11.setOnClickListener((view)->{
            int len=xmlSettings.getLieNum();
            len=len-1;

            if(len<1){
                len=4;
            }
            xmlSettings.setLieNum(len);
            tv12.setText(String.valueOf(len));

        });

        // Incrementing wraps the other way: 4 becomes 5, which is above 4, so 1 is stored.
        tv13.setOnClickListener((view)->{
            int len=xmlSettings.getLieNum();
            len=len+1;

            if(len>4){
                len=1;
            }
            xmlSettings.setLieNum(len);
            tv12.setText(String.valueOf(len));

        });

        // The same 1 to 4 wrap as the first row, applied to HisLieNum and shown in tv152.
        tv151.setOnClickListener((view)->{
            int len=xmlSettings.getHisLieNum();
            len=len-1;

            if(len<1){
                len=4;
            }
            xmlSettings.setHisLieNum(len);
            tv152.setText(String.valueOf(len));
        });

        tv153.setOnClickListener((view)->{
            int len=xmlSettings.getHisLieNum();
            len=len+1;

            if(len>4){
                len=1;
            }
            xmlSettings.setHisLieNum(len);
            tv152.setText(String.valueOf(len));
        });

        // Both outer labels of a switch row flip the same flag. A stored 1 becomes 0 (关) and
        // anything else becomes 1 (开), so after one click the stored value is 0 or 1.
        tv21.setOnClickListener((view)->{
            if(xmlSettings.getAutoP()==1){
                xmlSettings.setAutoP(0);
                tv22.setText("关");
            }else {
                xmlSettings.setAutoP(1);
                tv22.setText("开");
            }
        });

        tv23.setOnClickListener((view)->{
            if(xmlSettings.getAutoP()==1){
                xmlSettings.setAutoP(0);
                tv22.setText("关");
            }else {
                xmlSettings.setAutoP(1);
                tv22.setText("开");
            }
        });

        tv31.setOnClickListener((view)->{
            if(xmlSettings.getMustShow()==1){
                xmlSettings.setMustShow(0);
                tv32.setText("关");
            }else {
                xmlSettings.setMustShow(1);
                tv32.setText("开");
            }
        });

        tv33.setOnClickListener((view)->{
            if(xmlSettings.getMustShow()==1){
                xmlSettings.setMustShow(0);
                tv32.setText("关");
            }else {
                xmlSettings.setMustShow(1);
                tv32.setText("开");
            }
        });

        tv41.setOnClickListener((view)->{
            if(xmlSettings.getTwo()==1){
                xmlSettings.setTwo(0);
                tv42.setText("关");
            }else {
                xmlSettings.setTwo(1);
                tv42.setText("开");
            }
        });

        tv43.setOnClickListener((view)->{
            if(xmlSettings.getTwo()==1){
                xmlSettings.setTwo(0);
                tv42.setText("关");
            }else {
                xmlSettings.setTwo(1);
                tv42.setText("开");
            }
        });

        flPan6.setOnClickListener((view)->{

        });

    }


    //获取版本号
    private String getAppVersionName(Context context) {
        // Reads the version name of this app's own package; if the lookup throws, the exception is
        // dropped and null is returned.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }


}
