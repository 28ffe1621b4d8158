/*
 * Serializable record of one doctor's schedule entry at a hospital section: names, date and time,
 * fee, counts, week, ids and descriptive text, all set directly as public fields.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;

public class Doctor implements Serializable {
    public String hospital_name;
    public String doctor_name;
    public String date;
    public String time_str;
    public String fee;
    public int total;
    public int surplus;
    public int week;
    public int number;
    public String strong_point;
    public String specialty;
    public String sections_name;
    public int sections_id;
    public String job_title;//职称
    public int hospital_id;
    public String datid;
}
