package example;

/** The dependency: where the prices come from. */
public interface PriceService {
    double priceOf(String item);
}
