/*
 * Maps an account PFM string to one of three region keys (na, eu or fe), which DavsUriBuilder uses
 * to pick its endpoint. The table is built once in a static initializer. A lookup for an absent
 * PFM, null included, logs an error and returns the na region.
 */
package amazon.speech.davs.davsclient;

import amazon.speech.util.DebugUtil;
import amazon.speech.util.Log;

import java.util.HashMap;

public class EndpointUtil{
    private static final String TAG = DebugUtil.getTag(DebugUtil.Module.DAVS, EndpointUtil.class);
    /**
     * DavsUriBuilder indexes its endpoint table with these exact strings, so a change here must be
     * matched there.
     */
    static final String US_REGION = "na";
    static final String EU_REGION = "eu";
    static final String FE_REGION = "fe";

    /**
     * Package-visible PFM that the table maps to US_REGION.
     */
    static final String DEFAULT_PFM = "ATVPDKIKX0DER";

    private static final String MX_PROD_PFM = "A1AM78C64UM0Y8";
    private static final String MX_DEVO_PFM = "A3P3J5A7D2ZVXI";
    private static final String UK_PFM = "A1F83G8C2ARO7P";
    private static final String DE_PFM = "A1PA6795UKMFR9";
    private static final String FR_PFM = "A13V1IB3VIYZZH";
    private static final String ES_PFM = "A1RKKUPIHCS9HS";
    private static final String IN_PROD_PFM = "A21TJRUUN4KGV";
    private static final String IN_DEVO_PFM = "A2XZLSVIQ0F4JT";
    private static final String IT_PFM = "APJ6JRA9NG5V4";
    private static final String JP_PFM = "A1VC38T7YXB528";
    private static final String CA_PFM = "A2EUQ1WTGCTBG2";
    private static final String CN_PFM = "AAHKV2X7AFYLW";
    private static final String AU_PROD_PFM = "A39IBJ37TRP1C6";
    private static final String AU_DEVO_PFM = "A1RNPCQ4K8U27I";
    private static final String BR_PROD_PFM = "A2Q3Y263D00KWC";
    private static final String BR_DEVO_PFM = "AZXD3QD5B39HD";
    private static final String RU_PROD_PFM = "AD2EMQ3L3PG8S";
    private static final String RU_DEVO_PFM = "A38NPJYVS5YHNH";
    private static final String NL_PROD_PFM = "A1805IZSGTT6HS";
    private static final String NL_DEVO_PFM = "A1M3WC0SJ3A38T";
    private static final String ID_PROD_PFM = "A3BUE4CVFSERTV";
    private static final String ID_DEVO_PFM = "A3AXUV5MEX8R86";




    /**
     * Assigned only at the end of the static block from a fully filled local map and never written
     * again.
     */
    private static HashMap<String, String> sPfmToRegion;
    static {
        // Resulting mapping: UK, DE, FR, ES, IT and both IN, NL and RU constants go to EU_REGION.
        // JP and both AU constants go to FE_REGION. DEFAULT, CA, CN and both BR, MX and ID
        // constants go to US_REGION.
        HashMap<String, String> pfmToRegion = new HashMap<>();
        // DEFAULT
        pfmToRegion.put(DEFAULT_PFM, US_REGION);

        // European PFMs
        pfmToRegion.put(UK_PFM, EU_REGION);
        pfmToRegion.put(DE_PFM, EU_REGION);
        pfmToRegion.put(FR_PFM, EU_REGION);
        pfmToRegion.put(ES_PFM, EU_REGION);
        pfmToRegion.put(IN_PROD_PFM, EU_REGION);
        pfmToRegion.put(IN_DEVO_PFM, EU_REGION);
        pfmToRegion.put(IT_PFM, EU_REGION);

        pfmToRegion.put(NL_PROD_PFM, EU_REGION);
        pfmToRegion.put(NL_DEVO_PFM, EU_REGION);

        // Far East PFM
        pfmToRegion.put(JP_PFM, FE_REGION);
        // CA, CN, BR and MX entries map to US_REGION, while only JP and the AU pair in this group
        // map to FE_REGION.
        pfmToRegion.put(CA_PFM, US_REGION);
        pfmToRegion.put(CN_PFM, US_REGION);
        pfmToRegion.put(BR_PROD_PFM, US_REGION);
        pfmToRegion.put(BR_DEVO_PFM, US_REGION);
        pfmToRegion.put(MX_PROD_PFM, US_REGION);
        pfmToRegion.put(MX_DEVO_PFM, US_REGION);
        pfmToRegion.put(AU_PROD_PFM, FE_REGION);
        pfmToRegion.put(AU_DEVO_PFM, FE_REGION);

        // RU
        pfmToRegion.put(RU_PROD_PFM, EU_REGION);
        pfmToRegion.put(RU_DEVO_PFM, EU_REGION);

        pfmToRegion.put(ID_PROD_PFM, US_REGION);
        pfmToRegion.put(ID_DEVO_PFM, US_REGION);

        sPfmToRegion = pfmToRegion;
    }

    public String getEndpointRegion(String pfm) {
        // HashMap.get with a null key returns null here, so a null PFM takes the fallback branch;
        // the region log line prints null before the error is logged.
        String region = sPfmToRegion.get(pfm);
        Log.i(TAG, "Region: " + region);
        if (region == null) {
            Log.e(TAG, "Could not find region for given PFM." + (pfm == null ? " PFM was null." : ""));
            return US_REGION;
        } else {
            return region;
        }
    }
}
