// Stand-in for Android's mDNS service (NsdManager): service records are files in one shared
// folder (see ServiceRecords), so that a desktop stand-in in
// another process finds the app and the app finds it. All callbacks arrive on one thread.
package deskjoin.device;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import deskjoin.desktop.ServiceRecords;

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

/**
 * Keeps NSD service records as files written and read on one daemon thread, so a service
 * registered here can be discovered by any process that shares the folder.
 */
@Implements(NsdManager.class)
public class FileNsdManager {
    private static final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nsd-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<NsdManager.RegistrationListener, NsdServiceInfo> registrations = new HashMap<>();
    private final Map<NsdManager.DiscoveryListener, ScheduledFuture<?>> browsers = new HashMap<>();

    /**
     * The protocol argument is ignored, and a listener already in use is simply remapped.
     * Android's NsdManager throws IllegalArgumentException for an unsupported protocol or a
     * listener already in use.
     */
    @Implementation
    protected void registerService(NsdServiceInfo info, int protocol,
                                   NsdManager.RegistrationListener listener) {
        registrations.put(listener, info);
        callbacks.execute(() -> {
            Map<String, String> attributes = new HashMap<>();
            info.getAttributes().forEach((key, value) ->
                    attributes.put(key, new String(value, StandardCharsets.UTF_8)));
            try {
                ServiceRecords.write(info.getServiceName(), info.getServiceType(), info.getPort(), attributes);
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
            ServiceRecords.file(info.getServiceName()).delete();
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
            for (Properties record : ServiceRecords.all(type)) current.add(record.getProperty("name"));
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
        // Android passes the service type to onDiscoveryStopped, but this stub passes an empty
        // string.
        callbacks.execute(() -> listener.onDiscoveryStopped(""));
    }

    @Implementation
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        callbacks.execute(() -> {
            Properties record = ServiceRecords.read(ServiceRecords.file(service.getServiceName()));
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
