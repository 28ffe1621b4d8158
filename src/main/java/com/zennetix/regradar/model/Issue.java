/*
 * Serializable holder of RegistrationTime entries, whose list starts empty, plus two date strings.
 */
package com.zennetix.regradar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Issue implements Serializable {

    public List<RegistrationTime> registrationTimeList=new ArrayList<>();
    public String qdate;
    public String fdate;
}
