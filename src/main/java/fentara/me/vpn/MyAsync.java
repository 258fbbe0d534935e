package fentara.me.vpn;

import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.RegisterActivity;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;

/**
 * A background task that reports to a screen. Each screen links itself with link(this); a task
 * keeps a reference only for the screen it serves and drops it on unLink.
 */
public interface MyAsync {
    void link(MyActivity activity);
    void link(RegisterActivity activity);
    void link(SignIn activity);
    void link(BuyNowActivity activity);
    void link(PaymentsActivity activity);
    void link(ProfileActivity activity);
    void link(SelectCountry activity);
    void link(SliderFragment activity);
    void link(testMain main);
    String getAsynk();
    void unLink();
}
