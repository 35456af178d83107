/*
 * Declares a single no-argument, no-result callback, showIsOrNotVip, for implementers.
 */
package com.zaldanor.cuntu.HUAWEI.MyTools;

public interface ActivityAboutVip {
    void showIsOrNotVip();
}
