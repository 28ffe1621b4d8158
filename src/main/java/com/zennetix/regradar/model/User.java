/*
 * Serializable account record whose static methods persist one user to an app-private file and
 * read it back. saveUser writes the whole object with Java serialization, replacing any earlier
 * file, and readUser reverses it. readUser returns null on any failure, so callers treat null as
 * meaning no stored user.
 */
package com.zennetix.regradar.model;

import android.content.Context;
import android.util.Log;

import com.zennetix.regradar.MainApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class User implements Serializable {

    /**
     * Shared by saveUser and readUser; changing it makes previously saved data unreachable.
     */
    private static final String USER_DATA_FILE_NAME = "guahao_user.dat";
    public String ackout;
    public String username;
    public String password;
    public String token;

    public String uid;
    public String nikename;
    public String headimg;
    public String phone;

    public String signature;
    public long vipgrade;
    public int integral;

    public static void saveUser(User user) {
        // A null user is rejected before any file is opened, so the stored file is left as it was.
        if (user == null) {
            throw new NullPointerException("user 对象不能为空啊!");
        }


        FileOutputStream fileOutputStream = null;
        ObjectOutputStream outputStream = null;
        try {
            // MODE_PRIVATE truncates and overwrites the file, so only the latest user is kept; the
            // application context lets this run without an activity.
            fileOutputStream = MainApplication.getContext().openFileOutput(USER_DATA_FILE_NAME, Context.MODE_PRIVATE);
            outputStream = new ObjectOutputStream(fileOutputStream);
            outputStream.writeObject(user);
            // Closing the object stream also flushes and closes the file stream; it is reached
            // only when writing succeeds.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("guahao","saveUser---e.=="+e.toString());
        }
    }

    public static User readUser() {
        User userData = null;
        try {
            FileInputStream inputStream = MainApplication.getContext().openFileInput(USER_DATA_FILE_NAME);
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            // No serialVersionUID is declared, so adding or removing fields changes the default
            // one and older files then fail here with an exception, leaving the result null.
            userData = (User) objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("guahao","readUser---e.=="+e.toString());
        }
        return userData;
    }

    @Override
    public String toString() {
        return "User{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", token='" + token + '\'' +
                ", ackout='" + ackout + '\'' +
                ", uid='" + uid + '\'' +
                ", nikename='" + nikename + '\'' +
                ", headimg='" + headimg + '\'' +
                ", phone='" + phone + '\'' +
                ", signature='" + signature + '\'' +
                ", vipgrade=" + vipgrade +
                ", integral=" + integral +
                '}';
    }
}
