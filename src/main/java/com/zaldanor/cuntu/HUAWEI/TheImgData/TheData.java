package com.zaldanor.cuntu.HUAWEI.TheImgData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The result of one extraction, handed to DoneActivity as the "data" extra. An empty text or video
 * means none was found.
 */
public class TheData implements Serializable {
    public String tag;
    public String text;
    public String video;
    public List<ImgData> imgDatas;
    // Folder under Download/存图大师 that this result's downloads go to, one per extraction.
    public String timeId;

    public TheData(String tag) {
        this.tag = tag;
        text = "";
        video = "";
        imgDatas = new ArrayList<>();
        timeId = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }
}
