/*
 * Runs the main screen, where three bottom tabs share one container and changeMod switches between
 * them, with the middle tab shown first. On start it also checks for an app update. It then either
 * asks for storage permission or, until the privacy terms are accepted, shows the agreement dialog
 * that leads to the same request. The daily counters stored in XmlSettings are reset when the date
 * changes. Leaving needs a second back press within 1.6 seconds, and a tap outside a focused text
 * field hides the keyboard.
 */
package com.zaldanor.cuntu.HUAWEI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.zaldanor.cuntu.HUAWEI.MainFragment.MainFragment1;
import com.zaldanor.cuntu.HUAWEI.MainFragment.MainFragment2;
import com.zaldanor.cuntu.HUAWEI.MainFragment.MainFragment3;
import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    public TheTool theTool;
    private XmlSettings xmlSettings;
    /**
     * Current tab, 1 to 3. onBackPressed reads it so the first tab can consume back presses.
     */
    private int mod;
    /**
     * exitDoor is 1 during the 1.6 second window after a first back press. powerNum counts direct
     * permission requests, capped at three.
     */
    private int exitDoor,powerNum,today;
    private Context context;

    private FrameLayout flFragment,flBBB1,flBBB2,flBBB3;
    private FrameLayout flBBBLine1,flBBBLine2,flBBBLine3;
    private TextView tvBBB1,tvBBB2,tvBBB3;
    private MainFragment1 fragment1;
    private MainFragment2 fragment2;
    private MainFragment3 fragment3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        
        context = this;
        theTool =new TheTool(context);
        xmlSettings = new XmlSettings(context);
        mod = 2;
        exitDoor = 0;powerNum=0;
        theTool.setHeadColor(context);

        bindView();
        bindButton();                                       // 获取控件
        // After a recreation the fragment manager has restored the tabs, so they are found by tag
        // and changeMod adds none twice.
        fragment1 = (MainFragment1) getSupportFragmentManager().findFragmentByTag("1");
        fragment2 = (MainFragment2) getSupportFragmentManager().findFragmentByTag("2");
        fragment3 = (MainFragment3) getSupportFragmentManager().findFragmentByTag("3");
        // Shows the middle tab. This must run after bindView, since changeMod styles the bound
        // views.
        changeMod(mod);
        checkUpdate();
        // A stored 1 means the privacy terms were accepted earlier, so the dialog is skipped.
        if (xmlSettings.getUser() == 1) {
            requestPower();
        }else{
            doUser();
        }

        // today is yyyyMMdd read as an int.
        today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
        int todayX = xmlSettings.getToday();
        // Any change of stored date is a new day: it sets the must-send flag, -1 becomes 3,
        // anything below 1 becomes 1, other values stay.
        if (todayX != today){
            xmlSettings.setMustSend(1);
            if (xmlSettings.getNum() == -1){
                xmlSettings.setNum(3);
            }else if (xmlSettings.getNum()<1){
                xmlSettings.setNum(1);
            }
            xmlSettings.setToday(today);
        }
    }

    private void bindView(){
        flFragment = findViewById(R.id.main_fragment);
        flBBB1 = findViewById(R.id.main_bbb_1);
        flBBB2 = findViewById(R.id.main_bbb_2);
        flBBB3 = findViewById(R.id.main_bbb_3);
        tvBBB1 = findViewById(R.id.main_bbb_1_text);
        tvBBB2 = findViewById(R.id.main_bbb_2_text);
        tvBBB3 = findViewById(R.id.main_bbb_3_text);
        flBBBLine1 = findViewById(R.id.main_bbb_1_line);
        flBBBLine2 = findViewById(R.id.main_bbb_2_line);
        flBBBLine3 = findViewById(R.id.main_bbb_3_line);
    }

    private void bindButton(){
        flBBB1.setOnClickListener((l)->changeMod(1));
        flBBB2.setOnClickListener((l)->changeMod(2));
        flBBB3.setOnClickListener((l)->changeMod(3));
    }

    /**
     * Highlights the chosen tab by showing its underline and enlarging its label to 22 dp against
     * 18 dp, then shows its fragment and hides the rest in one transaction. A value outside 1 to 3
     * changes nothing on screen, and the transaction is never committed.
     */
    private void changeMod(int m){                          // 主界切换
        mod = m;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mod == 1){
            flBBBLine1.setVisibility(View.VISIBLE);
            flBBBLine2.setVisibility(View.GONE);
            flBBBLine3.setVisibility(View.GONE);
            tvBBB1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
            tvBBB2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            tvBBB3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            
            if (fragment1 == null){
                fragment1 = new MainFragment1();
                ft.add(R.id.main_fragment,fragment1,"1");
            }
            // Follows the add, so the new fragment is hidden with the others and then shown by the
            // next call.
            hideFragment(ft);
            ft.show(fragment1).commit();
            // The first tab is refreshed on every selection, not only when it is created.
            fragment1.doF5();
        }else if (mod == 2){
            flBBBLine1.setVisibility(View.GONE);
            flBBBLine2.setVisibility(View.VISIBLE);
            flBBBLine3.setVisibility(View.GONE);
            tvBBB1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            tvBBB2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
            tvBBB3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            
            if (fragment2 == null){
                fragment2 = new MainFragment2();
                ft.add(R.id.main_fragment,fragment2,"2");
            }
            hideFragment(ft);
            ft.show(fragment2).commit();
        }else if (mod == 3){
            flBBBLine1.setVisibility(View.GONE);
            flBBBLine2.setVisibility(View.GONE);
            flBBBLine3.setVisibility(View.VISIBLE);
            tvBBB1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            tvBBB2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            tvBBB3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
            
            if (fragment3 == null){
                fragment3 = new MainFragment3();
                ft.add(R.id.main_fragment,fragment3,"3");
            }
            hideFragment(ft);
            ft.show(fragment3).commit();
        }
    }
    private void hideFragment(FragmentTransaction ft){
        if (fragment1 != null){
            ft.hide(fragment1);
        }
        if (fragment2 != null){
            ft.hide(fragment2);
        }
        if (fragment3 != null){
            ft.hide(fragment3);
        }
    }
    @Override
    public void onBackPressed() {
        // On the first tab the fragment gets the back press first. A true return means it handled
        // the press, and the activity stays.
        if (mod == 1){
            if (fragment1.doBack()){
                return;
            }
        }
        // Leaves at once on a second press inside the window, or when the stored getTwo value is
        // 0, which turns the double-press guard off.
        if (exitDoor == 1 || xmlSettings.getTwo() == 0){
            super.onBackPressed();
        }else{
            exitDoor =1;
            theTool.putToastOf5("再按一次退出程序");
            // Clears the flag after 1600 ms, so a second press later than that starts a new window
            // instead of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitDoor =0;
                }
            },1600);
        }
    }
    /**
     * Shows the privacy terms in a dialog that back presses and outside taps cannot dismiss; links
     * in the text are clickable. Agreeing stores 1, so later starts skip the dialog, and moves on
     * to the permission request. Refusing shows a notice and closes the activity.
     */
    private void doUser(){                                  // 用户协议通知
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.textview_user,null);
        TextView textView = frameLayout.findViewById(R.id.textview_text);
        textView.setText(R.string.main_content);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("隐私政策");
        builder.setCancelable(false);
        builder.setView(frameLayout);
        builder.setPositiveButton("同意并继续", (dialog, which) -> {
            xmlSettings.setUser(1);
            requestPower();
        });
        builder.setNegativeButton("不同意", (dialog, which) -> { 
            Toast.makeText(context,"不同意用户协议和隐私政策，您将无法使用存图大师APP",Toast.LENGTH_LONG).show();
            finish();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's buttons exist only after show, so their colours are set here rather than on
        // the builder.
        Button yesBt = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        yesBt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));// 设置按钮1字体颜色
        Button noBt = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        noBt.setTextColor(ContextCompat.getColor(context, R.color.black));// 设置按钮2字体颜色
    }
    
    /**
     * Does nothing once storage write permission is held. Otherwise it explains the need in a
     * dialog when the platform says a rationale is due, or else asks directly. Each denial comes
     * back through onRequestPermissionsResult and calls this again, so the direct branch is
     * counted. Requests go out with powerNum at 0, 1 and 2; the call after the third denial finds
     * 3, shows a notice and finishes.
     */
    private void requestPower() {                           // 权限申请
        // 判断是否有存储访问权限
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("存图大师需要存储访问权限才能正常获取、保存素材。");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {///申请权限 对应 android.permission-group.STORAGE 组
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the explanation closes the activity without asking for the
                        // permission.
                        finish();
                    }
                });
                builder.show();
            } else {//申请权限 对应 WRITE_EXTERNAL_STORAGE
                if (powerNum >= 3){
                    Toast.makeText(context,"存图大师需要存储访问权限才能正常获取、保存素材。",Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                powerNum ++;
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers an empty result array
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Any denial loops back into requestPower, which either explains, asks again or
            // finishes.
            requestPower();
        }
    }

    // 点击输入框以外的键盘隐藏
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press starts the keyboard check, and it still goes through the normal dispatch.
        // Every other event is offered to the window and then to onTouchEvent, the same order the
        // default dispatch uses.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {        // 获取得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {          // 这里是一个Activity,所以是this Window
            return true;
        }
        return onTouchEvent(ev);
    }
    /**
     * Returns true when the focused view is a text field and the touch lies outside its rectangle,
     * comparing window coordinates. Points on the border count as outside because the checks are
     * strict. For example, a field at left 100 with width 200 keeps the keyboard for x 150 but
     * hides it for x 100 or x 300.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};                         
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {        
                // Turning focusability off drops the field's focus, and turning touch-mode focus
                // back on lets a later tap focus it again.
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                return true;
            }
        }
        return false;
    }
    
    /** 华为更新  */
    public void checkUpdate() {
        JosApps.getAppUpdateClient(this).checkAppUpdate(this, new UpdateCallBack(this));
    }
    
    /**
     * Holds the activity only through a weak reference, so a pending update check does not keep a
     * finished activity in memory.
     */
    private static class UpdateCallBack implements CheckUpdateCallBack {

        private WeakReference<MainActivity> weakMainActivity;

        private UpdateCallBack(MainActivity mainActivity) {
            weakMainActivity = new WeakReference<>(mainActivity);
        }

        @Override
        public void onUpdateInfo(Intent intent) {
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            
        }

        @Override
        public void onMarketStoreError(int i) {
        }

        @Override
        public void onUpdateStoreError(int i) {
        }
    }
}
