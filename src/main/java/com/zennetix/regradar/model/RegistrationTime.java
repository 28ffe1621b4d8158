/*
 * Serializable time slot with a text status; the int constants give the status codes, so comparing
 * them needs a conversion.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class RegistrationTime implements Serializable{

    public static final int TYPE_FILL = 1;
    public static final int TYPE_HAS = 2;
    public static final int TYPE_NOT_OPEN = 3;

    public String status; //表示状态 1，满 2，有号 3，未开

    public String time;
}
