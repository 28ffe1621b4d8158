/*
 * Serializable record of a hospital: numeric id, name and two further text fields.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class Hospital implements Serializable {
    public int id;
    public String name;
    public String fa_time;
    public String fa_cycle;
}
