/*
 * A menu of six tappable panels: the first opens SettingsActivity and the last opens
 * AboutActivity. The four middle panels each ask for confirmation in a dialog before opening a
 * fixed web address through an ACTION_VIEW intent. onCreateView binds the panels before attaching
 * the click handlers, which are set on the bound fields.
 */
package com.zaldanor.cuntu.HUAWEI.MainFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zaldanor.cuntu.HUAWEI.AboutActivity;
import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;
import com.zaldanor.cuntu.HUAWEI.R;
import com.zaldanor.cuntu.HUAWEI.SettingsActivity;

public class MainFragment3 extends Fragment {

    private Context context;
    private TheTool theTool;

    private FrameLayout fl1;
    private FrameLayout fl2;
    private FrameLayout fl3;
    private FrameLayout fl4;
    private FrameLayout fl5;
    private FrameLayout fl6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 绑定xml
        View view = inflater.inflate(R.layout.fragment_main_3, container, false);

        context = getActivity();
        theTool = new TheTool(context);

        // Applies the same immersive header colouring that MainFragment2 uses.
        theTool.setHeadColor(context);
        bindView(view);// 绑定xml的按钮等东西
        bindButton();// 绑定xml的点击事件

        return view;
    }

    // 绑定xml
    private void bindView(View view) {
        fl1 = view.findViewById(R.id.main_right_1);
        fl2 = view.findViewById(R.id.main_right_2);
        fl3 = view.findViewById(R.id.main_right_3);
        fl4 = view.findViewById(R.id.main_right_4);
        fl5 = view.findViewById(R.id.main_right_5);
        fl6 = view.findViewById(R.id.main_right_6);
    }
    // 绑定按钮
    private void bindButton(){
        fl1.setOnClickListener(view -> startActivity(new Intent(context, SettingsActivity.class)));
        fl2.setOnClickListener(view -> openUrl("是否打开网页查看？",
                "https://app-pages.example/page_user"));
        fl3.setOnClickListener(view -> openUrl("是否打开网页查看？",
                "https://app-pages.example/page_ysq"));
        fl4.setOnClickListener(view -> openUrl("是否打开网页查看？",
                "https://app-pages.example/page_pay"));
        fl5.setOnClickListener(view -> openUrl("是否打开网页？",
                "https://app-pages.example/"));
        fl6.setOnClickListener(view -> startActivity(new Intent(context, AboutActivity.class)));
    }

    /**
     * str is the dialog message and url is opened only on the positive button; the negative button
     * just lets the dialog dismiss. The button colours are set after show() because
     * AlertDialog.getButton returns the buttons only once the dialog has been built, which show()
     * does.
     */
    private void openUrl(String str,String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(str);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // 修改属性，需要show完成
        Button button1 = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button button2 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button1.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        button2.setTextColor(ContextCompat.getColor(context, R.color.black));
    }
}
