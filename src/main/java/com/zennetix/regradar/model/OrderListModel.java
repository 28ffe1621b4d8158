/*
 * Serializable summary of one order for list display, with static helpers that turn its numeric
 * type and status into display labels.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class OrderListModel implements Serializable {
    public static final int TYPE_GH = 1;
    public static final int TYPE_QH = 2;
    public static final int TYPE_RADAR = 3;
    public int id;
    public String code;
    public long create_time;
    public String hospital_name;
    public String sections_name;
    public String time_str;
    public String date;

    public String fee_start;//挂号费
    public String fee_end;

    /**订单状态 0：等待放号 1：取消挂号 2：挂号成功 3：挂号失败 4：正在监控*/

    public int status;
    // 1 挂号 2 抢号 3 雷达
    public int type;

    /**
     * Maps TYPE_GH, TYPE_QH and TYPE_RADAR (1, 2, 3) to their labels; any other value, for example
     * 0, falls through to an empty string.
     */
    public static String getTypeName(int type) {
        if (type == TYPE_GH) {
            return "挂号";
        } else if (type == TYPE_QH) {
            return "抢号";
        }else if(type==TYPE_RADAR){
         return "雷达";
        }
        return "";
    }


    /**
     * Status codes 0 through 4 each get a label; values outside that range, such as 5 or -1,
     * return an empty string rather than null, so callers can display the result directly.
     */
    public static String getStatusName(int status) {
        if (status == 0) {
            return "等待放号";
        } else if (status == 1) {
            return "取消挂号";
        } else if (status == 2) {
            return "挂号成功";
        } else if (status == 3) {
            return "挂号失败";
        }else if(status==4){
         return "正在监控";
        }
        return "";
    }
}
