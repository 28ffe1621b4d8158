/*
 * Plain result of a placed order: numeric id, code and a summary string.
 */
package com.zennetix.regradar.model;

public class OrderOK {
    public int id;
    public String code;
    public String summary;
}
