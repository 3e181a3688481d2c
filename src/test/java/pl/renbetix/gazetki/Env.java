package pl.renbetix.gazetki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import offers.OffersServer;
import pl.renbetix.gazetki.model.Index;

/** The offers stand-in on 127.0.0.1 over a copy of the sample data, and the device's state. */
public final class Env {
    public static final File DATA = new File("target/offers-data");
    static final File SAMPLE_INDEX = new File("stubs/data/pg/v1/api/all.gif");

    /** Starts the server once per JVM and points the app at it before Constants loads. */
    public static synchronized void server() throws Exception {
        if (System.getProperty("gazetki.server") == null) {
            FileUtils.deleteDirectory(DATA);
            FileUtils.copyDirectory(new File("stubs/data"), DATA);
            int port = OffersServer.start(0, DATA).getAddress().getPort();
            System.setProperty("gazetki.server", "http://127.0.0.1:" + port);
        }
    }

    public static File index() {
        return new File(DATA, "pg/v1/api/all.gif");
    }

    /** The sample index that device() serves. */
    public static Index sample() throws Exception {
        return Index.fromJson(FileUtils.readFileToString(SAMPLE_INDEX, "UTF-8"));
    }

    /** Online with mounted storage, settings of a fresh install and the sample index served. */
    public static App device() throws Exception {
        server();
        FileUtils.copyFile(SAMPLE_INDEX, index());
        App app = (App) RuntimeEnvironment.getApplication();
        online(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Settings.create(app);
        return app;
    }

    public static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds of real time. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        Instant end = Instant.now().plusSeconds(20);
        while (!condition.getAsBoolean() && Instant.now().isBefore(end)) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(50_000_000L);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
