/*
 * Builds ServerResponse objects from OkHttp responses with a chosen status code and checks how
 * each maps to a ResponseCode, checks that ResponseCode converts to and from its number, and
 * checks that ArtifactWriterFactory keeps artifact files inside its root folder.
 */
package amazon.speech.davs.genericdavsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import amazon.speech.davs.genericdavsclient.ResponseCode;

import java.io.File;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How server answers become response codes, and where downloads may be written.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponsesAndPathsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private static ServerResponse response(int code) {
        // OkHttp's Response.Builder needs a request, protocol, code and message before build(), so
        // placeholders fill all but the code.
        return new ServerResponse(new Response.Builder().request(new Request.Builder().url("https://h/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m").build());
    }

    @Test
    public void httpStatusesMapToResponseCodes() {
        assertEquals(ResponseCode.SUCCESS, response(200).getResponseCode());
        assertEquals(ResponseCode.UNAUTHORIZED, response(401).getResponseCode());
        // 401 and 403 both count as unauthorized; 500, with no mapping of its own, becomes OTHER
        // but keeps 500 as the underlying status.
        assertEquals(ResponseCode.UNAUTHORIZED, response(403).getResponseCode());
        assertEquals(ResponseCode.NO_ARTIFACT_FOUND, response(404).getResponseCode());
        assertEquals(ResponseCode.UP_TO_DATE, response(304).getResponseCode());
        assertEquals(ResponseCode.ILLEGAL_ARGUMENT, response(400).getResponseCode());
        assertEquals(ResponseCode.OTHER, response(500).getResponseCode());
        assertEquals(500, response(500).getUnderlyingHttpStatus());
        // Built from a code with no HTTP answer, the underlying status is -51 for a timeout.
        assertEquals(-51, new ServerResponse(ResponseCode.CONNECTION_TIMED_OUT).getUnderlyingHttpStatus());
    }

    @Test
    public void responseCodesRoundTripAndOnlyRealFailuresAreErrors() {
        for (ResponseCode code : ResponseCode.values()) {
            assertEquals(code, ResponseCode.valueOf(code.code()));
        }
        // Numbers with no code of their own, such as 503, fall back to OTHER.
        assertEquals(ResponseCode.OTHER, ResponseCode.valueOf(503));
        assertEquals(ResponseCode.CONNECTION_FAILED, ResponseCode.valueOf(-50));
        // UP_TO_DATE and NO_ARTIFACT_FOUND are not errors, matching the unchanged back-off level
        // for a not-found answer in ArtifactHandlerServerTest.
        assertEquals(false, ResponseCode.UP_TO_DATE.isErrorResponse());
        assertEquals(false, ResponseCode.NO_ARTIFACT_FOUND.isErrorResponse());
        assertEquals(true, ResponseCode.CONNECTION_FAILED.isErrorResponse());
    }

    @Test
    public void writerFactoryRefusesPathsOutsideItsRoot() {
        ArtifactWriterFactory factory = new ArtifactWriterFactory(mFolder.getRoot().getPath());
        // The query string is dropped from the URL's last segment, and the file goes under
        // root/type.
        assertEquals(new File(mFolder.getRoot(), "wakeword/m.bin"),
                factory.createArtifactFile(factory.extractFilenameFromUrl("https://h/files/m.bin?sig=1"), "wakeword"));
        // A type or a filename that climbs out of the root is refused, as is a URL ending in a
        // slash, which has no filename.
        assertThrows(IllegalArgumentException.class, () -> factory.createArtifactFile("m.bin", "../outside"));
        assertThrows(IllegalArgumentException.class, () -> factory.createArtifactFile("..", "wakeword"));
        assertThrows(IllegalArgumentException.class, () -> factory.getArtifactWriter("https://h/files/", "wakeword"));
    }
}
