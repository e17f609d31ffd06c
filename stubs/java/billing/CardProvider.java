/*
 * Stand-in for a card billing service: it always declines. This is not a real billing library.
 * Nothing in the app or the stubs can make it pay; only test code may install a Processor.
 */
package billing;

public final class CardProvider {

    /** Answers a charge with the provider's JSON reply (stripe_token, error, error_code). */
    public interface Processor {
        String charge(String cardNumber, String expiry, String cvc, double amount, String currency, String description);
    }

    private static Processor processor;

    private CardProvider() {
    }

    /** For tests only. */
    public static void setProcessor(Processor testProcessor) {
        processor = testProcessor;
    }

    public static String charge(String cardNumber, String expiry, String cvc, double amount, String currency, String description) {
        if (processor != null) {
            return processor.charge(cardNumber, expiry, cvc, amount, currency, description);
        }
        return "{\"error\":\"The card payment was declined: no card billing service is connected.\",\"error_code\":1}";
    }
}
