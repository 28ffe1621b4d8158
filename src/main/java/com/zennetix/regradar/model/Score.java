/*
 * Plain score entry: amount, creation time as a long, and a type matching FROM_REGISTER or
 * FROM_SHARE.
 */
package com.zennetix.regradar.model;

public class Score {
public int number;
    public static final int FROM_REGISTER = 1;
    public static final int FROM_SHARE = 2;
public long created;
public int type;  //1注册，2分享
}
