/*
 * Reads the device's product family from the current account's customer attributes. getPfm starts
 * from EndpointUtil.DEFAULT_PFM and asks getAttribute for the PFM attribute. getAttribute finds
 * the account through MAPAccountManager and reads the attribute through
 * CustomerAttributeStoreWrapper. With no account, an error from the store, or any exception, the
 * default is returned.
 */
package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPInit;

/**
 * Class that provides account Information.
 *
 * @hide
 */
public class AmazonAccountUtils {
    private final Context mContext;
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.WW, AmazonAccountUtils.class);

    private CustomerAttributeStoreWrapper mCustomerAttributeStoreWrapper;
    private final MAPAccountManager mMapAccountManager;


    /**
     * Constructor
     *
     * @param context
     */
    AmazonAccountUtils(Context context) {
        // Builds the real account manager and store wrapper, then hands them to the three-argument
        // constructor, which also accepts them directly.
        this(context, new MAPAccountManager(context), new CustomerAttributeStoreWrapper(context));
    }

    /**
     * @hide
     */
    AmazonAccountUtils(Context context, MAPAccountManager mapAccountManager,
                       CustomerAttributeStoreWrapper customerAttributeStoreWrapper) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        } else if (mapAccountManager == null) {
            throw new IllegalArgumentException("mapAccountManager cannot be null");
        } else if (customerAttributeStoreWrapper == null) {
            throw new IllegalArgumentException("customerAttributeStoreWrapper cannot be null");
        }

        mContext = context;
        mMapAccountManager = mapAccountManager;
        // MAP is initialized for the context on every construction, before any account lookup can
        // run.
        MAPInit.getInstance(context).initialize();
        mCustomerAttributeStoreWrapper = customerAttributeStoreWrapper;

    }

    /**
     * Get the product family manifested by device
     *
     * @return - String - the product family manifested by the device
     */
    public String getPfm() {
        String pfm = EndpointUtil.DEFAULT_PFM;
        try {
            // Any exception from the lookup is logged and leaves the default in place.
            pfm = this.getAttribute("PFM", pfm);
        } catch (Exception pfmException) {
            Log.e(TAG, "getPfm() failed due to exception", pfmException);
        }
        return pfm;
    }

    /**
     * Reads a customer attribute of the current account, falling back to the given default
     */
    private String getAttribute(String question, String defaultAnswer) {
        String answer = defaultAnswer;
        // A null directed ID means there is no account, so the default is returned without
        // querying the store.
        String directedID = mMapAccountManager.getAccount();

        if (directedID != null) {
            Bundle result = mCustomerAttributeStoreWrapper.peekAttribute(directedID, question, mContext);

            // A result carrying error_code_key is logged and the default is kept; otherwise the
            // store's value or its attribute default is used.
            if (result.containsKey("error_code_key")) {
                Log.i(TAG,
                        "Encountered error while reading attribute " + question + " from CustomerAttributeStore");
            } else {
                answer = mCustomerAttributeStoreWrapper.getValueOrAttributeDefault(result);
            }
        }

        return answer;
    }
}
