package amazon.speech.davs.davsclient;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;

/**
 * A wrapper class for CustomerAttributeStore
 *
 * @hide
 */
public class CustomerAttributeStoreWrapper {
    private CustomerAttributeStore mCustomerAttributeStore;

    /**
     * Constructs  a CustomerAttributeStoreWrapper object
     *
     * @param context - context object
     */
    public CustomerAttributeStoreWrapper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        mCustomerAttributeStore = CustomerAttributeStore.getInstance(context);
    }

    /**
     * Find an attribute with given directed Id and key
     * When could not find a valid CustomerAttributeStore interface, try to
     * re-initialize it
     *
     * @param directedId - directed Id string
     * @param key        - key string
     * @param context    - context object
     * @return
     */
    public Bundle peekAttribute(String directedId, String key, Context context) {

        // If no store instance is held, it is fetched again from the given context before use.
        if (mCustomerAttributeStore == null) {
            mCustomerAttributeStore = CustomerAttributeStore.getInstance(context);
        }

        return mCustomerAttributeStore.peekAttribute(directedId, key);
    }

    /**
     * Proxy to CustomerAttributeStore.getValueOrAttributeDefault method
     *
     * @param result
     * @return
     */
    public String getValueOrAttributeDefault(Bundle result) {
        // Static pass-through that turns a peekAttribute result into its string value.
        return CustomerAttributeStore.getValueOrAttributeDefault(result);
    }
}
