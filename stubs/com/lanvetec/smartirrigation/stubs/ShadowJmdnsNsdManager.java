/*
 * Stand-in for Android's network service discovery, whose own Robolectric shadow never reports a
 * service: a shadow of android.net.nsd.NsdManager that browses and resolves with JmDNS on the
 * loopback address, for the three members the app calls. Callbacks arrive on a thread of the
 * manager's own, as Android's do. src/test/resources/robolectric.properties registers it for every
 * run.
 */
package com.lanvetec.smartirrigation.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowJmdnsNsdManager extends ShadowNsdManager {
    private static final String DOMAIN = "local.";

    private record Browse(String serviceType, JmDNS jmdns) {}

    private final Map<NsdManager.DiscoveryListener, Browse> browses = new HashMap<>();
    private final Handler callbacks;

    {
        HandlerThread thread = new HandlerThread("NsdManager");
        thread.start();
        callbacks = new Handler(thread.getLooper());
    }

    /**
     * protocolType is ignored and a listener already browsing is simply replaced in the map,
     * whereas Android's NsdManager throws IllegalArgumentException for a protocol other than
     * PROTOCOL_DNS_SD or a listener already in use.
     */
    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        JmDNS jmdns;
        try {
            jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            callbacks.post(() -> listener.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_INTERNAL_ERROR));
            return;
        }
        browses.put(listener, new Browse(serviceType, jmdns));
        callbacks.post(() -> listener.onDiscoveryStarted(serviceType));
        jmdns.addServiceListener(serviceType + DOMAIN, new ServiceListener() {
            @Override public void serviceAdded(ServiceEvent event) {
                NsdServiceInfo found = new NsdServiceInfo();
                found.setServiceName(event.getName());
                found.setServiceType(serviceType);
                callbacks.post(() -> listener.onServiceFound(found));
            }
            // A service that goes away is never passed on here, whereas Android calls the
            // listener's onServiceLost.
            @Override public void serviceRemoved(ServiceEvent event) {}
            @Override public void serviceResolved(ServiceEvent event) {}
        });
    }

    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        new Thread(() -> {
            try (JmDNS jmdns = JmDNS.create(InetAddress.getLoopbackAddress())) {
                ServiceInfo info = jmdns.getServiceInfo(serviceInfo.getServiceType() + DOMAIN,
                        serviceInfo.getServiceName(), 5000);
                if (info == null || info.getInetAddresses().length == 0) {
                    callbacks.post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
                    return;
                }
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(serviceInfo.getServiceName());
                resolved.setServiceType(serviceInfo.getServiceType());
                resolved.setHost(info.getInetAddresses()[0]);
                resolved.setPort(info.getPort());
                callbacks.post(() -> listener.onServiceResolved(resolved));
            } catch (IOException e) {
                callbacks.post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
            }
        }).start();
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        Browse browse = browses.remove(listener);
        if (browse == null) throw new IllegalArgumentException("listener not registered");
        new Thread(() -> {
            try {
                browse.jmdns().close();
            } catch (IOException ignore) {
            }
            callbacks.post(() -> listener.onDiscoveryStopped(browse.serviceType()));
        }).start();
    }
}
