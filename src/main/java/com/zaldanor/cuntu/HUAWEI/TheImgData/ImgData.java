package com.zaldanor.cuntu.HUAWEI.TheImgData;

import java.io.Serializable;

/**
 * One image of a result: thumbnail and HD URL. isD is 0 not selected, 1 selected, 2 download
 * enqueued.
 */
public class ImgData implements Serializable {
    public String img;
    public String hdImg;
    public int isD;

    public ImgData(String img, String hdImg) {
        this.img = img;
        this.hdImg = hdImg;
        isD = 0;
    }
}
