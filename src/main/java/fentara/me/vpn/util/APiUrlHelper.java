package fentara.me.vpn.util;

import android.content.Context;

import fentara.me.vpn.R;

/**
 * Gives the base URL of the provider's API. The "api_url" setting in "SavedInformation" takes
 * the place of the built-in address when it is set.
 */
public class APiUrlHelper {

    private final Context context;

    private APiUrlHelper(Context context) {
        this.context = context;
    }

    public static APiUrlHelper getInstance(Context context) {
        return new APiUrlHelper(context);
    }

    public String getUrl() {
        String url = PreferenceManager.getInstance(context).getStringFromMSettings("api_url");
        return url.isEmpty() ? context.getString(R.string.api_url) : url;
    }
}
