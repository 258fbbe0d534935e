/*
 * A parcelable value object for one server, plus static helpers that keep a "recent servers" list
 * in SharedPreferences. Only server names are stored, as a JSON array under one key. Restoring
 * therefore needs the current full server list: retrieveRecentServers matches each saved name
 * against it. The constructor order, the Parcel read order and writeToParcel must agree: name,
 * flag, address, port, proto.
 */
package fentara.me.vpn.items;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One VPN server: its name, the country code that names its flag, and where to connect.
 */
public class Country implements Parcelable {

    /**
     * The same key is written by saveRecentServers and removed by clearRecentServers;
     * retrieveRecentServers takes the stored string from its caller instead of reading it.
     */
    private static final String RECENT_SERVERS = "recentServers";

    private String nameCountry, linkFlag, address, port, proto;

    public Country(String nameCountry, String linkFlag, String address, String port, String proto) {
        this.nameCountry = nameCountry;
        this.linkFlag = linkFlag;
        this.address = address;
        this.port = port;
        this.proto = proto;
    }

    /**
     * Java evaluates the arguments left to right, so the five reads consume the strings in the
     * order writeToParcel wrote them.
     */
    protected Country(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getNameCountry() {
        return nameCountry;
    }

    public String getLinkFlag() {
        return linkFlag;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getProto() {
        return proto;
    }

    /** Stores the names of the given servers, in order, under "recentServers". */
    public static void saveRecentServers(ArrayList<Country> list, SharedPreferences prefs) {
        // Only names go into the array, so address, port and protocol always come from the live
        // list when the list is restored.
        JSONArray names = new JSONArray();
        for (Country country : list) {
            names.put(country.getNameCountry());
        }
        // apply() writes the change in the background; a read on the same SharedPreferences object
        // still sees the new value at once.
        prefs.edit().putString(RECENT_SERVERS, names.toString()).apply();
    }

    /**
     * Gives back the servers of allServers whose names were saved, in saved order. Saved names
     * that the list no longer holds are left out.
     */
    public static ArrayList<Country> retrieveRecentServers(String saved, ArrayList<Country> allServers) {
        ArrayList<Country> recent = new ArrayList<>();
        try {
            // Text that is not a JSON array throws JSONException and yields an empty list; a
            // failure partway through keeps the matches found so far.
            JSONArray names = new JSONArray(saved);
            for (int i = 0; i < names.length(); i++) {
                // For saved ["Germany 1","Gone"], the result holds only the live "Germany 1". The
                // break keeps the first server with a matching name. A name saved twice is added
                // twice.
                for (Country country : allServers) {
                    if (country.getNameCountry().equals(names.getString(i))) {
                        recent.add(country);
                        break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return recent;
    }

    public static void clearRecentServers(SharedPreferences prefs) {
        prefs.edit().remove(RECENT_SERVERS).apply();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameCountry);
        dest.writeString(linkFlag);
        dest.writeString(address);
        dest.writeString(port);
        dest.writeString(proto);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild Country objects from a Parcel, for
     * example from the intent extra "country".
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
