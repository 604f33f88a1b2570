/*
 * Exercises DavsClient with its network layer replaced. client builds a ServerCallFactory whose
 * authenticated call answers with a JSON download directive and whose unauthenticated call answers
 * with the file body. Both go through answering, which overrides ServerCall.execute to return a
 * canned OkHttp Response. Other tests drive ArtifactDownloader, ArtifactWriterFactory,
 * EndpointUtil and DavsUriBuilder on their own, setting accounts through MAPAccountManager and
 * free space through ShadowStatFs.
 */
package amazon.speech.davs.davsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.amazon.identity.auth.device.api.MAPAccountManager;

import davsexample.DeviceHost;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The rules of the fingerprint database client: its answers, the region and the paths.
 */
@RunWith(RobolectricTestRunner.class)
public class DavsClientTest {
    /**
     * The directive that the authenticated call returns. %s is filled with the checksum the file
     * is expected to have.
     */
    private static final String DIRECTIVE = "{\"downloadDirective\":{\"url\":\"https://h/files/db.bin\","
            + "\"artifactChecksum\":\"%s\"}}";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = new DeviceHost(mFolder.getRoot(), DeviceHost.US_PFM, 100000).app;
    }

    private static Response response(int code, String body, boolean withLength) {
        Buffer buffer = new Buffer().writeUtf8(body);
        return new Response.Builder().request(new Request.Builder().url("https://h/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.get("text/plain"), withLength ? buffer.size() : -1, buffer))
                .build();
    }

    private ServerCall answering(final Response response) {
        // The wrapper and delegate satisfy the constructor. The overridden execute returns the
        // response without touching them.
        return new ServerCall(new OkHttpClientWrapper(), new DavAuthenticationDelegate(mContext), "https://h/", 1, 1,
                false) {
            @Override
            public ServerResponse execute() {
                return new ServerResponse(response);
            }
        };
    }

    private DavsClient client(final String directive, final String file) {
        // The directive request is authenticated and the file download is not, so the two answers
        // are told apart by which factory method is asked.
        ServerCallFactory calls = new ServerCallFactory(mContext) {
            @Override
            public ServerCall getAuthenticatedServerCall(String url) {
                return answering(response(200, directive, true));
            }

            @Override
            public ServerCall getUnauthenticatedServerCall(String url) {
                return answering(response(200, file, true));
            }
        };
        return new DavsClient(calls, new ArtifactDownloaderFactory(), new ArtifactWriterFactory());
    }

    @Test
    public void mismatchedChecksumDeletesTheFile() {
        // The 32 hex digits are not the MD5 of "fingerprints", so the written file fails its check
        // and is removed.
        DavsResult result = client(String.format(DIRECTIVE, "0123456789abcdef0123456789abcdef"), "fingerprints")
                .updateArtifact("https://h/v1", DavsClient.FINGERPRINTDB_ARTIFACT);

        assertEquals(DavsResponse.CHECKSUM_MISMATCH, result.getDavsResponse());
        assertFalse(new File(ArtifactWriterFactory.ROOT, "artifact/fingerprintDb/db.bin").exists());
    }

    @Test
    public void responseWithoutADirectiveIsOther() {
        assertEquals(DavsResponse.OTHER, client("{}", "x").updateArtifact("https://h/v1", "fingerprintDb")
                .getDavsResponse());
    }

    @Test
    public void noTokenIsUnauthorizedWithoutARequest() {
        // Signed in with a null token, the client has no token to send and answers UNAUTHORIZED.
        MAPAccountManager.signIn(DeviceHost.ACCOUNT, DeviceHost.US_PFM, null);
        DavsResult result = DavsClient.Factory.createDavsClient(mContext)
                .updateArtifact("https://localhost:9/v1/deviceArtifacts/fingerprintDb", "fingerprintDb");
        assertEquals(DavsResponse.UNAUTHORIZED, result.getDavsResponse());
    }

    @Test
    public void downloaderNeedsALengthAndTheSpaceForIt() {
        ArtifactWriter writer = new ArtifactWriterFactory().getArtifactWriter("https://h/db.bin", "fingerprintDb");
        // A body of unknown length is refused with OTHER, even though it holds three bytes.
        assertEquals(DavsResponse.OTHER,
                new ArtifactDownloader(answering(response(200, "abc", false)), writer).execute().getDavsResponse());

        // External storage is then reported with 100 blocks, none free or available, so even a
        // 3-byte body finds no room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        assertEquals(DavsResponse.NO_SPACE_AVAILABLE,
                new ArtifactDownloader(answering(response(200, "abc", true)), writer).execute().getDavsResponse());
    }

    @Test
    public void writerFactoryRefusesATypeLeadingOutside() {
        // A type of ../../elsewhere would put the writer's folder outside its root, so the factory
        // throws instead of returning a writer.
        assertThrows(IllegalArgumentException.class,
                () -> new ArtifactWriterFactory().getArtifactWriter("https://h/db.bin", "../../elsewhere"));
    }

    @Test
    public void regionFollowsTheAccountsMarketplace() {
        EndpointUtil endpoints = new EndpointUtil();
        // Each known marketplace ID maps to its region. An unknown ID and null both fall back to
        // na.
        assertEquals("eu", endpoints.getEndpointRegion("A1F83G8C2ARO7P"));
        assertEquals("fe", endpoints.getEndpointRegion("A1VC38T7YXB528"));
        assertEquals("na", endpoints.getEndpointRegion("A2EUQ1WTGCTBG2"));
        assertEquals("na", endpoints.getEndpointRegion("unknown"));
        assertEquals("na", endpoints.getEndpointRegion(null));

        MAPAccountManager.signIn(DeviceHost.ACCOUNT, "A1F83G8C2ARO7P", "token");
        assertTrue(new DavsUriBuilder(mContext).toString().startsWith(
                "https://api.eu.amazonalexa.com/v1/deviceArtifacts/fingerprintDb"));
    }

    @Test
    public void uriParametersButEngineIdsAreAddedOnce() {
        DavsUriBuilder builder = new DavsUriBuilder(mContext);
        // Engine ids may repeat, each adding its own engineCompatibilityIdList pair. The other
        // parameters follow in call order and may each be set only once.
        builder.addEngineCompatabilityIdsParam(1);
        builder.addEngineCompatabilityIdsParam(2);
        builder.addChecksumParam("abc");
        builder.addWakewordNameParam("alexa");
        builder.addWakewordLocaleParam("en-US");
        builder.addMaxFingerprintCountParam(10);

        assertEquals("https://api.amazonalexa.com/v1/deviceArtifacts/fingerprintDb?engineCompatibilityIdList=1"
                + "&engineCompatibilityIdList=2&currentFingerprintDbChecksum=abc&wakewordName=alexa"
                + "&wakewordLocale=en-US&maxFingerprintCount=10", builder.toString());
        // A second value for any single-use parameter throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> builder.addChecksumParam("def"));
        assertThrows(IllegalStateException.class, () -> builder.addWakewordNameParam("computer"));
        assertThrows(IllegalStateException.class, () -> builder.addWakewordLocaleParam("de-DE"));
        assertThrows(IllegalStateException.class, () -> builder.addMaxFingerprintCountParam(5));
    }
}
