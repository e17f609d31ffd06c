/*
 * Stand-in for the PayPal billing service: it always declines. This is not a real billing library.
 * Nothing in the app or the stubs can make it pay; only test code may install a Processor.
 */
package billing;

public final class PaypalProvider {

    /** Answers a payment with PayPal's confirmation JSON (response_type, response{state, id, ...}). */
    public interface Processor {
        String pay(double amount, String currency, String description);
    }

    private static Processor processor;

    private PaypalProvider() {
    }

    /** For tests only. */
    public static void setProcessor(Processor testProcessor) {
        processor = testProcessor;
    }

    public static String pay(double amount, String currency, String description) {
        if (processor != null) {
            return processor.pay(amount, currency, description);
        }
        return "{\"response_type\":\"payment\",\"response\":{\"state\":\"failed\",\"intent\":\"sale\"}}";
    }
}
