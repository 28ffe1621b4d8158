/*
 * Serializable record of one patient: member id, name, id card number and mobile phone.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class Patient implements Serializable{
    public int memberId; //就诊人id
  public String name;  //就诊人
    public String idCard; //身份证号
    public String mobilePhone; //手机号
}
