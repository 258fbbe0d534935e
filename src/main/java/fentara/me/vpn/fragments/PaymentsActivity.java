/*
 * Starts GetPayments for the stored user once the activity exists. The task is linked to this
 * fragment before it runs, and the fragment gives it showDialog and hideDialog for the loading
 * indicator.
 */
package fentara.me.vpn.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetPayments;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

/**
 * The user's payments, one page each, loaded by GetPayments.
 */
public class PaymentsActivity extends Fragment {

    /**
     * Public and not assigned in this class, so they stay null until set from outside it.
     */
    public String[] title, payment_type, date, amount;
    /**
     * The running task, kept as a MyAsync so it can be unlinked.
     */
    public MyAsync asyncTask = null;
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payments_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceManager preferences = PreferenceManager.getInstance(getActivity());
        // For example, base + "/query/getpayments/username/bob/cookie_id/abc.json".
        String url = APiUrlHelper.getInstance(getActivity()).getUrl() + "/query/getpayments/username/"
                + preferences.getStringFromMSettings("username") + "/cookie_id/"
                + preferences.getStringFromMSettings("cookie") + ".json";
        GetPayments getPayments = new GetPayments();
        asyncTask = getPayments;
        // Linked before execute so the task's callbacks already have this fragment.
        getPayments.link(this);
        getPayments.execute(url);
    }

    public void showDialog() {
        // A new dialog each call; it cannot be cancelled, so it stays until hideDialog runs.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Loading payments...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void hideDialog() {
        // Dismisses only a dialog that is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared in every case, so calling hideDialog again does nothing.
        dialog = null;
    }
}
