/*
 * Serializable hospital section: its own id and name plus the owning hospital's id and name.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class Section implements Serializable {

    public int id;
    public String name;

    public int hospital_id;
    public String hospital_name;
}
