/*
 * Static helpers that forward consumer wrapping to ConsumerAdapters and the fallback value to
 * AdapterSupport.
 */
package app.adapters;

final public class SubscriberAdapter extends AdapterSupport {
  /**
   * Accepts a consumer of any supertype of T and returns one typed exactly as T.
   */
  public static <T> app.consumers.Consumer<T> adaptConsumer(app.consumers.Consumer<? super T> consumer) {
    return ConsumerAdapters.wrapConsumer(consumer);
  }

  public static Object fallbackValue() {
    return AdapterSupport.baseFallbackValue();
  }
}
