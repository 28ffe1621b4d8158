/*
 * Plain record of one order's details: code, creation and completion times as longs, hospital,
 * section, fee bounds and a numeric status; it is not Serializable.
 */
package com.zennetix.regradar.model;

public class OrderDetailModel {
    public String code;
    public long create_time;
    public long complete_time;
    public String date;
    public String hospital_name;
    public String time_str;
    public String fee_start;
    public String fee_end;
    public String sections_name;
    public String m_name;
    public int status;
}
