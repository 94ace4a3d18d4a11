// Stand-in for Android's mDNS service (NsdManager): service records are files in one shared
// folder (system property deskjoin.nsd.dir, default target/nsd), so that a desktop stand-in in
// another process finds the app and the app finds it. All callbacks arrive on one thread.
package deskjoin.device;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Implements(NsdManager.class)
public class FileNsdManager {
    private static final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nsd-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<NsdManager.RegistrationListener, NsdServiceInfo> registrations = new HashMap<>();
    private final Map<NsdManager.DiscoveryListener, ScheduledFuture<?>> browsers = new HashMap<>();

    public static File folder() {
        File folder = new File(System.getProperty("deskjoin.nsd.dir", "target/nsd"));
        folder.mkdirs();
        return folder;
    }

    /** Writes a record file for the service; the desktop stand-in writes the same form. */
    public static void write(String name, String type, int port, Map<String, String> attributes)
            throws IOException {
        Properties record = new Properties();
        record.setProperty("name", name);
        record.setProperty("type", type);
        record.setProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
        record.setProperty("port", Integer.toString(port));
        attributes.forEach((key, value) -> record.setProperty("attr." + key, value));
        File temporary = new File(folder(), name + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            record.store(output, "service record");
        }
        if (!temporary.renameTo(file(name))) throw new IOException("cannot write record " + name);
    }

    public static File file(String name) {
        return new File(folder(), name + ".service");
    }

    public static Properties read(File file) {
        Properties record = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            record.load(input);
            return record;
        } catch (IOException exception) {
            return null;
        }
    }

    @Implementation
    protected void registerService(NsdServiceInfo info, int protocol,
                                   NsdManager.RegistrationListener listener) {
        registrations.put(listener, info);
        callbacks.execute(() -> {
            Map<String, String> attributes = new HashMap<>();
            info.getAttributes().forEach((key, value) ->
                    attributes.put(key, new String(value, StandardCharsets.UTF_8)));
            try {
                write(info.getServiceName(), info.getServiceType(), info.getPort(), attributes);
                listener.onServiceRegistered(info);
            } catch (IOException exception) {
                listener.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        });
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        NsdServiceInfo info = registrations.remove(listener);
        if (info == null) throw new IllegalArgumentException("listener not registered");
        callbacks.execute(() -> {
            file(info.getServiceName()).delete();
            listener.onServiceUnregistered(info);
        });
    }

    /** Reports records of the type as they appear and disappear, checking the folder often. */
    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        Set<String> seen = new HashSet<>();
        callbacks.execute(() -> listener.onDiscoveryStarted(type));
        browsers.put(listener, callbacks.scheduleWithFixedDelay(() -> {
            Set<String> current = new HashSet<>();
            File[] files = folder().listFiles((dir, name) -> name.endsWith(".service"));
            for (File file : files == null ? new File[0] : files) {
                Properties record = read(file);
                if (record != null && type.equals(record.getProperty("type"))) {
                    current.add(record.getProperty("name"));
                }
            }
            for (String name : current) {
                if (seen.add(name)) listener.onServiceFound(info(name, type));
            }
            for (String name : new HashSet<>(seen)) {
                if (!current.contains(name)) {
                    seen.remove(name);
                    listener.onServiceLost(info(name, type));
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS));
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        ScheduledFuture<?> browser = browsers.remove(listener);
        if (browser == null) throw new IllegalArgumentException("listener not registered");
        browser.cancel(false);
        callbacks.execute(() -> listener.onDiscoveryStopped(""));
    }

    @Implementation
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        callbacks.execute(() -> {
            Properties record = read(file(service.getServiceName()));
            if (record == null) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            NsdServiceInfo resolved = info(record.getProperty("name"), record.getProperty("type"));
            try {
                resolved.setHost(InetAddress.getByName(record.getProperty("host")));
                resolved.setPort(Integer.parseInt(record.getProperty("port")));
            } catch (IOException | NumberFormatException exception) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            for (String key : record.stringPropertyNames()) {
                if (key.startsWith("attr.")) {
                    resolved.setAttribute(key.substring(5), record.getProperty(key));
                }
            }
            listener.onServiceResolved(resolved);
        });
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
