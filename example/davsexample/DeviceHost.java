/*
 * Gives the app, under Robolectric, what the device would supply: build property, storage stats,
 * granted permissions, a signed-in account, a DAVS server serving a folder, and the download and
 * runtime persistence system services. The constructor sets all of this up. boot then sends
 * BOOT_COMPLETED and builds every service the app started. route hands a bind intent to the binder
 * of a service already created. idle drains the main looper. route only searches services made by
 * the constructor or by boot, so it must come after boot.
 */
package davsexample;

import static org.robolectric.Shadows.shadowOf;

import amazon.speech.davs.davcservice.AmzCallbackService;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;

import com.amazon.android.app.StandInAmazonDownloadManager;
import com.amazon.fireos.runtimepersistent.RuntimePersistentManager;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import davsserver.DavsServerStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part, under Robolectric: what Android and the device's own services do for the
 * app, and no more. The app's work stays the app's.
 */
public class DeviceHost {
    public static final String PRODUCT = "standin";
    public static final String ACCOUNT = "amzn1.account.STANDIN";
    /**
     * Marketplace used for sign-in when a caller gives no other, as DavsExample does when davs.pfm
     * is unset.
     */
    public static final String US_PFM = "ATVPDKIKX0DER";

    /**
     * The application of the current Robolectric test; all the set-up below is applied to it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered as the "runtimepersistentservice" system service and kept public so callers can
     * read what was published, e.g. getPublishedFeature.
     */
    public final RuntimePersistentManager runtimePersistentManager = new RuntimePersistentManager();
    /**
     * Services created so far, in creation order, with the callback service first; route searches
     * this list.
     */
    private final List<Service> mServices = new ArrayList<>();

    /**
     * Sets the device up: its properties and disk, the permissions the manifest asks for, the
     * signed-in account (with the marketplace that picks the DAVS region), the device's services
     * and the DAVS server, which serves the given folder.
     */
    public DeviceHost(File artifactFolder, String pfm, int freeBlocks) throws Exception {
        SystemProperties.set("ro.build.product", PRODUCT);
        // Arguments are path, total, free and available blocks. With freeBlocks 1048576 that gives
        // 4194304 total, and both free and available at 1048576.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * freeBlocks, freeBlocks,
                freeBlocks);
        shadowOf(app).grantPermissions("amazon.speech.permission.UPDATE_ARTIFACTS",
                "amazon.speech.permission.DAVS", "android.permission.INTERNET",
                "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The sign-in's marketplace decides the DAVS region; the token is "token-" followed by the
        // account.
        MAPAccountManager.signIn(ACCOUNT, pfm, "token-" + ACCOUNT);
        DavsServerStandIn.serve(artifactFolder);

        // Built before the download manager because that manager is given this instance. It is
        // also added to mServices so route can reach it.
        AmzCallbackService callbackService = Robolectric.buildService(AmzCallbackService.class).create().get();
        mServices.add(callbackService);
        // Set on the base context so the app's getSystemService calls for these names return these
        // objects.
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("amazon_download", new StandInAmazonDownloadManager(callbackService));
        context.setSystemService("runtimepersistentservice", runtimePersistentManager);
    }

    /**
     * Broadcasts BOOT_COMPLETED and creates the services that the app started.
     *
     * @return the started services
     */
    public List<Service> boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receivers, so their startService calls are recorded before the loop
        // reads them.
        idle();
        List<Service> started = new ArrayList<>();
        Intent intent;
        int startId = 1;
        // Each call removes one recorded start, so the loop ends once all are consumed. Every
        // start builds a new instance, so two starts of one class give two services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Created, then given onStartCommand with flags 0 and start ids 1, 2, ... in start
            // order.
            Service service = Robolectric.buildService(serviceClass(intent.getComponent()), intent)
                    .create().startCommand(0, startId++).get();
            mServices.add(service);
            started.add(service);
        }
        return started;
    }

    /**
     * Routes binds with this intent to the binder that the created service's onBind returns.
     *
     * @return that binder
     */
    public IBinder route(Intent intent) {
        // Matching is by class name alone, and the first match wins. The intent's action is passed
        // on to onBind, so one service can return different binders for different actions.
        for (Service service : mServices) {
            if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
                IBinder binder = service.onBind(intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                return binder;
            }
        }
        // Thrown when no created service has the component's class, e.g. when route is called
        // before boot.
        throw new IllegalStateException("no created service for " + intent);
    }

    /**
     * Delivers what waits on the main thread, such as service connections.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            // The cast is unchecked, so a class that is not a Service is not rejected here.
            // ClassNotFoundException is rethrown unchecked.
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
