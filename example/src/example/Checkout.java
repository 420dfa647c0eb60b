package example;

/** The class under test: adds up the prices of the items in a basket. */
public class Checkout {
    private final PriceService prices;

    public Checkout(PriceService prices) {
        this.prices = prices;
    }

    public double total(String[] items) {
        double total = 0;
        for (int i = 0; i < items.length; i++) {
            total += prices.priceOf(items[i]);
        }
        return total;
    }
}
