/*
 * Keeps the app's small persisted state as int and string entries in one private SharedPreferences
 * file, with a fixed default per key when nothing was saved. Setters use apply, so reads see the
 * new value at once while the disk write happens in the background. Vip and Body interact: a
 * stored Body of 1 makes getVip report 1 whatever Vip holds.
 */
package com.zaldanor.cuntu.HUAWEI.MyTools;

import android.content.Context;
import android.content.SharedPreferences;

public class XmlSettings {

    private Context appContext;
    private SharedPreferences prefs;
    //SharedPreferences 其本质是利用XML文件存放数据，文件存放在/data/data/<package name>/shared_prefs目录下

    public XmlSettings(Context context){
        // Keeping the application context means this object does not hold on to a passed-in
        // Activity.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("zhuangtai",Context.MODE_PRIVATE);
    }

    public void setLieNum(int i){
        prefs.edit().putInt("LieNum",i).apply();
    }

    public int getLieNum(){
        return prefs.getInt("LieNum",3);
    }

    public void setHisLieNum(int i){
        prefs.edit().putInt("HisLieNum",i).apply();
    }

    public int getHisLieNum(){
        return prefs.getInt("HisLieNum",3);
    }

    public void setAutoP(int i){
        prefs.edit().putInt("AutoP",i).apply();
    }

    public int getAutoP(){
        return prefs.getInt("AutoP",1);
        //默认自动显示
    }

    public void setTwo(int i){
        prefs.edit().putInt("Two",i).apply();
    }

    public int getTwo(){
        return prefs.getInt("Two",1);
    }

    public void setMustShow(int i){
        prefs.edit().putInt("MustShow",i).apply();
    }

    public int getMustShow(){
        return prefs.getInt("MustShow",0);
    }

    public void setToday(int i){
        prefs.edit().putInt("Today",i).apply();
    }

    public int getToday(){
        return prefs.getInt("Today",0);
    }

    public void setNum(int i){
        prefs.edit().putInt("Num",i).apply();
    }

    public int getNum(){
        return prefs.getInt("Num",-1);
    }

    public void setVip(int i){
        prefs.edit().putInt("Vip",i).apply();
    }

    public int getVip(){
        if(getBody() == 1){
            return 1;
        }
        return prefs.getInt("Vip",0);
    }

    public void setBody(int i){
        prefs.edit().putInt("Body",i).apply();
    }

    public int getBody(){
        return prefs.getInt("Body",0);
    }

    public void setEndDay(long l){
        // 剩余天数 = 到期时间 - 当前时间
        long lastDay=(l-System.currentTimeMillis())/(1000 * 3600 * 24 );
        prefs.edit().putString("EndDay", lastDay + " 天").apply();
    }

    public String getEndDay(){
        return prefs.getString("EndDay", "");
    }

    public void setMustSend(int i){
        // Stored under the key "setMustS" and read as 1 until TheTool's non-consumable callback
        // writes 0.
        prefs.edit().putInt("setMustS",i).apply();
    }

    public int getMustSend(){
        return prefs.getInt("setMustS",1);
    }

    public void setUser(int i){prefs.edit().putInt("User",i).apply();}

    public int getUser(){return prefs.getInt("User",0);}
}
