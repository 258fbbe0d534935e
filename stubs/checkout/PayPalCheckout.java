/*
 * Stand-in for the PayPal checkout (a billing service that can't be had here). It answers
 * unpaid: no payment completes unless a test's own call to setPaidTransaction says the next
 * checkout is paid, and with which transaction id.
 */
package checkout;

public class PayPalCheckout {

    private static String paidTransaction;

    /** Runs the checkout for a plan; gives the transaction id when paid, else null. */
    public static synchronized String pay(String vpnId, String amount) {
        String transaction = paidTransaction;
        paidTransaction = null;
        return transaction;
    }

    public static synchronized void setPaidTransaction(String transactionId) {
        paidTransaction = transactionId;
    }
}
