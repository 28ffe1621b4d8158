/*
 * Serializable holder of Doctor records; the list starts empty rather than null.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DoctorList implements Serializable {
    public List<Doctor> doctors = new ArrayList<>();
}
