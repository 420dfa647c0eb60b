package example;

import com.lanvotro.lib.junit.LanvotroTestCase;
import com.lanvotro.lib.mockingbird.Mockingbird;

/**
 * Tests Checkout with a Mockingbird proxy of its PriceService.
 */
public class CheckoutTest extends LanvotroTestCase {

    public Class getTargetClass() {
        return Checkout.class;
    }

    public void testTotalAddsTheRecordedPrices() throws Throwable {
        PriceService prices = (PriceService) Mockingbird.getProxyObject(PriceService.class);

        // record: each call on the proxy names the method, setReturnValue gives its value
        Mockingbird.enterRecordingMode();
        Mockingbird.setReturnValue(prices.priceOf("apple"), 0.5);
        Mockingbird.setReturnValue(prices.priceOf("pear"), 0.75);

        // play back: the class under test gets the recorded values
        Mockingbird.enterTestMode(Checkout.class);
        Checkout checkout = new Checkout(prices);
        // the call goes through Mockingbird.invoke, the entry that instrumented code calls, so
        // that it is traced
        Object total = Mockingbird.invoke("example/Checkout", "total", "([Ljava/lang/String;)D", false, checkout,
            new Object[] { new String[] { "apple", "pear" } }, getClass().getClassLoader());

        assertEquals(new Double(1.25), total);
        assertInvoked(checkout, "total(java.lang.String[])");
    }
}
