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
 * keeps a reference only for the screen it serves, ignores the others, and drops it on unLink.
 */
public interface MyAsync {
    default void link(MyActivity activity) { }
    default void link(RegisterActivity activity) { }
    default void link(SignIn activity) { }
    default void link(BuyNowActivity activity) { }
    default void link(PaymentsActivity activity) { }
    default void link(ProfileActivity activity) { }
    default void link(SelectCountry activity) { }
    default void link(SliderFragment activity) { }
    default void link(testMain main) { }
    default String getAsynk() { return null; }
    void unLink();
}
