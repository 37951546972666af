/*
 * Plain data holder for one access point, with every value kept as a string except authType. It
 * travels in two forms: Java serialization, and a Parcel that writeToParcel fills and CREATOR
 * reads back through the private constructor in the same field order.
 */
package com.ralneza.CPClient;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One network access point of a provisioning message, as it is shown, edited and written to the
 * phone's APN table. Intents carry lists of it as Serializable, the reminder alarm as Parcelable.
 */
public class ApnSettings implements Serializable, Parcelable {

    public String id;
    public String name;
    public String apn;
    public String proxy;
    public String port;
    public String type;
    public String user;
    public String password;
    public String mmsProxy;
    public String mmsPort;
    public String mmsc;
    public String mcc;
    public String mnc;
    public String protocol;
    // index into R.array.auth_types, -1 when the message gives none
    public int authType = -1;

    /**
     * Needed because declaring the Parcel constructor removes the implicit default constructor
     * that callers of new ApnSettings() rely on.
     */
    public ApnSettings() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding a field to only one
     * side shifts every later value.
     */
    private ApnSettings(Parcel in) {
        id = in.readString();
        name = in.readString();
        apn = in.readString();
        proxy = in.readString();
        port = in.readString();
        type = in.readString();
        user = in.readString();
        password = in.readString();
        mmsProxy = in.readString();
        mmsPort = in.readString();
        mmsc = in.readString();
        mcc = in.readString();
        mnc = in.readString();
        protocol = in.readString();
        authType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(apn);
        out.writeString(proxy);
        out.writeString(port);
        out.writeString(type);
        out.writeString(user);
        out.writeString(password);
        out.writeString(mmsProxy);
        out.writeString(mmsPort);
        out.writeString(mmsc);
        out.writeString(mcc);
        out.writeString(mnc);
        out.writeString(protocol);
        out.writeInt(authType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<ApnSettings> CREATOR = new Parcelable.Creator<ApnSettings>() {
        @Override
        public ApnSettings createFromParcel(Parcel in) {
            return new ApnSettings(in);
        }

        @Override
        public ApnSettings[] newArray(int size) {
            return new ApnSettings[size];
        }
    };
}
