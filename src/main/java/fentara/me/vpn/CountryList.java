/*
 * Carries the sign-in result from SignInSystem to testMain as an Intent extra. writeToParcel
 * flattens the five server arrays, then daysleft, membership and status. The Parcel constructor
 * reads them back in that same order through the main constructor.
 */
package fentara.me.vpn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server list and membership handed from sign-in to the main screen. The server arrays are
 * parallel: index i of each describes one server.
 */
public class CountryList implements Parcelable {

    public String[] asAddress, asLinkflag, asNameCountry, asPort, asProto;
    public String daysleft, membership;
    public int status;

    /**
     * Keeps the arrays it is given rather than copies, so a caller that later changes an array
     * also changes this list.
     */
    public CountryList(String[] address, String[] linkflag, String[] nameCountry, String[] port, String[] proto,
                       String daysleft, String membership, int status) {
        this.asAddress = address;
        this.asLinkflag = linkflag;
        this.asNameCountry = nameCountry;
        this.asPort = port;
        this.asProto = proto;
        this.daysleft = daysleft;
        this.membership = membership;
        this.status = status;
    }

    /**
     * Reads by position, so this order must match writeToParcel exactly; swapping two reads would,
     * for example, put the ports into asNameCountry.
     */
    protected CountryList(Parcel in) {
        this(in.createStringArray(), in.createStringArray(), in.createStringArray(), in.createStringArray(),
                in.createStringArray(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(asAddress);
        dest.writeStringArray(asLinkflag);
        dest.writeStringArray(asNameCountry);
        dest.writeStringArray(asPort);
        dest.writeStringArray(asProto);
        dest.writeString(daysleft);
        dest.writeString(membership);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android uses this when an extra of this type is read back from a Parcel; newArray builds
     * typed arrays of the requested size.
     */
    public static final Creator<CountryList> CREATOR = new Creator<CountryList>() {
        @Override
        public CountryList createFromParcel(Parcel in) {
            return new CountryList(in);
        }

        @Override
        public CountryList[] newArray(int size) {
            return new CountryList[size];
        }
    };
}
