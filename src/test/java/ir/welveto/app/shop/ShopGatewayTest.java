package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.cashout.CashOutFragment;
import ir.welveto.app.app.mysells.MySellsFragment;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop gateway's balance from the sales, and cash-out through app/cashout/CashOutFragment. */
@RunWith(RobolectricTestRunner.class)
public class ShopGatewayTest extends ShopTestBase {

    private View openCashOut() {
        logIn("09121110011");
        click(current().requireView(), R.id.btn_profile_sells);
        assertEquals(MySellsFragment.class, current().getClass());
        View sales = current().requireView();
        waitFor("the balance", () -> sales.findViewById(R.id.cvg_balance).getVisibility() == View.VISIBLE);
        click(sales, R.id.tv_balance);
        assertEquals(CashOutFragment.class, current().getClass());
        return current().requireView();
    }

    @Test
    public void theSellerWithdrawsFromTheBalanceOfDeliveredSales() {
        View cashOut = openCashOut();
        type(cashOut, ResourceIds.et_amount, "50000");
        click(cashOut, ResourceIds.btn_submit);
        waitFor("the sales again", () -> current() instanceof MySellsFragment);
        assertEquals(50000, inStore("businesses", "_id", "biz-sangak").getAsJsonArray("withdrawals").get(0).getAsJsonObject().get("amount").getAsLong());
    }

    @Test
    public void aWithdrawalPastTheBalanceIsRefused() {
        View cashOut = openCashOut();
        type(cashOut, ResourceIds.et_amount, "100000000");
        click(cashOut, ResourceIds.btn_submit);
        waitFor("the refusal", () -> AppStartDriver.shownDialog() != null);
        assertTrue(texts(AppStartDriver.shownDialog().getWindow().getDecorView()).contains("The amount is more than the balance."));
        assertEquals(CashOutFragment.class, current().getClass());
    }
}
