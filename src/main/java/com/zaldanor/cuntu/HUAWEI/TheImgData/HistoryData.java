package com.zaldanor.cuntu.HUAWEI.TheImgData;

/**
 * One entry of the history folder: mod 1 folder, 2 .jpg, 3 .mp4.
 */
public class HistoryData {
    public int mod;
    public String name;
    public String path;
}
