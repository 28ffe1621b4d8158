/*
 * Serializable bundle of the values for one requested registration: member, hospital and section
 * ids, doctor name, payment type and bounds, date, time range and card numbers.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class Order implements Serializable{
    public int memberId;
    public int hospitalId;
    public int sectionId;
    public String doctorName;
    public String payType;
    public String datid;
    public String payMinValue; //最小金额
    public String payMaxValue; //最大金额
    public String regTimeRange;
    public String regDate;   //日期
    public String phonecode; //验证码
    public String jzCard;
    public String ybCard;
}
