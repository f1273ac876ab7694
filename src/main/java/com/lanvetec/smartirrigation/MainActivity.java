/*
 * Android screen that sends valve commands over HTTP to a device on the local network. Each button
 * reads the host field and the number fields, builds a GET URL and passes it to hit. hit runs the
 * call on one background thread and shows the result on the UI thread. When the host name cannot
 * be resolved, discoverAndRetry scans mDNS for a service named irrigator, resolves it to an IP and
 * port, saves that as the new host and sends the same path and query again. The last host used is
 * kept in shared preferences.
 */
package com.lanvetec.smartirrigation;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class MainActivity extends AppCompatActivity {

    // ---- mDNS constants ----
    private static final String MDNS_SERVICE_TYPE = "_http._tcp.";
    /**
     * Compared case-insensitively against the names of services that discovery finds.
     */
    private static final String MDNS_SERVICE_NAME = "irrigator";
    /**
     * Preferences file name and key under which the normalized base URL is stored.
     */
    private static final String PREF = "pref";
    private static final String KEY_HOST = "host";

    private TextInputEditText hostInput, openMsInput, closeMsInput, waterSecInput;
    private TextInputLayout hostLayout;
    private View bOpen, bClose, bCycle, root;
    private TextView statusText;

    private OkHttpClient client;
    private NsdManager nsd;
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * Acquired only when not already held, so its reference count stays at one and a single
     * release frees it.
     */
    private WifiManager.MulticastLock mdnsLock;

    /**
     * With a single thread, queued requests run one at a time in the order they were submitted.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Set only while a scan runs, so a second DNS failure during a scan does not start another
     * one; it is read and written only on the UI thread.
     */
    private boolean discoveryInFlight = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Bind views
        root          = findViewById(R.id.root);
        hostLayout    = findViewById(R.id.hostLayout);
        hostInput     = findViewById(R.id.hostInput);
        openMsInput   = findViewById(R.id.openMsInput);
        closeMsInput  = findViewById(R.id.closeMsInput);
        waterSecInput = findViewById(R.id.waterSecInput);
        bOpen         = findViewById(R.id.bOpen);
        bClose        = findViewById(R.id.bClose);
        bCycle        = findViewById(R.id.bCycle);
        statusText    = findViewById(R.id.statusText);

        // HTTP client with modest timeouts
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // A device that does not accept a connection within 5 s surfaces as an IOException in hit;
        // a slow reply may take up to 20 s.
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        // Restore last host/IP
        String lastHost = loadHostPref();
        // Used when nothing is saved; if system DNS cannot resolve this name, the first request
        // falls back to mDNS discovery.
        if (TextUtils.isEmpty(lastHost)) lastHost = "http://irrigator.local";
        hostInput.setText(lastHost);

        // IME Done or Enter key -> run Cycle
        waterSecInput.setOnEditorActionListener((v, actionId, event) -> {
            // Enter is handled only on key-up, so a single key press fires Cycle once rather than
            // on both down and up. Its key-down, which comes with Done too, is still consumed so
            // that the key-up reaches this listener.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) bCycle.performClick();
                return true;
            }
            // Returning false for other actions leaves them to the keyboard's default handling.
            return false;
        });

        // Buttons
        bOpen.setOnClickListener(v -> {
            // hostOrError marks the field with an error and returns null when it is empty, and
            // then no request is sent.
            String base = hostOrError(); if (base == null) return;
            // Empty or non-numeric text falls back to 7000 ms; negative numbers are passed on
            // unchanged.
            int ms = textIntOr(openMsInput, 7000);
            hit(base + "/valve/open?ms=" + ms);
        });

        bClose.setOnClickListener(v -> {
            String base = hostOrError(); if (base == null) return;
            int ms = textIntOr(closeMsInput, 7000);
            hit(base + "/valve/close?ms=" + ms);
        });

        bCycle.setOnClickListener(v -> {
            String base = hostOrError(); if (base == null) return;
            int openMs = textIntOr(openMsInput, 7000);
            int closeMs = textIntOr(closeMsInput, 7000);
            int waterS = textIntOr(waterSecInput, 60);
            // With all fields empty this builds base +
            // "/valve/cycle?open_ms=7000&water_s=60&close_ms=7000".
            hit(base + "/valve/cycle?open_ms=" + openMs + "&water_s=" + waterS + "&close_ms=" + closeMs);
        });

        // Prepare NSD / mDNS
        nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            mdnsLock = wm.createMulticastLock("mdnsLock");
            mdnsLock.setReferenceCounted(true);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stopping discovery here also releases the multicast lock; shutdownNow drops queued
        // requests and interrupts the running one.
        stopDiscoverySafe();
        exec.shutdownNow();
    }

    // -------------------- Networking --------------------

    private void hit(String url) {
        // Inputs are disabled before the request is queued and re-enabled on the UI thread once
        // its outcome is known.
        setBusy(true);
        statusText.setText("Calling " + truncate(url, 64));
        exec.execute(() -> {
            boolean ok = false;
            String msg = null;
            try {
                Request req = new Request.Builder().url(url).get().build();
                try (Response resp = client.newCall(req).execute()) {
                    // Only 2xx codes count as success, but the body text is shown in both cases.
                    ok = resp.isSuccessful();
                    // The body is read inside the try-with-resources, so the response is closed
                    // only after it has been consumed.
                    msg = resp.body() != null ? resp.body().string() : ("HTTP " + resp.code());
                }
            } catch (UnknownHostException uhe) {
                // DNS failure → try mDNS discovery, then retry
                runOnUiThread(() -> discoverAndRetry(url));
                // The busy state is left on here, and the discovery paths that end with a result
                // or a message clear it.
                return;
            } catch (IOException | IllegalArgumentException ioe) {
                // OkHttp's URL builder throws IllegalArgumentException for a malformed URL, for
                // example host text containing spaces; when there is no message, the class name is
                // shown.
                msg = ioe.getMessage() != null ? ioe.getMessage() : ioe.getClass().getSimpleName();
            }
            final boolean fOk = ok;
            final String fMsg = msg;
            runOnUiThread(() -> {
                setBusy(false);
                if (fOk) {
                    statusText.setText("OK\n" + fMsg);
                    Snackbar.make(root, "Success", Snackbar.LENGTH_SHORT).show();
                } else {
                    statusText.setText("ERROR\n" + fMsg);
                    Snackbar.make(root, "Failed: " + fMsg, Snackbar.LENGTH_LONG).show();
                }
            });
        });
    }

    // If DNS fails, discover the device via mDNS and retry
    private void discoverAndRetry(String originalUrl) {
        // A scan is already running for an earlier failure, so this request is not retried
        // separately.
        if (discoveryInFlight) return;
        if (nsd == null) {
            setBusy(false);
            Snackbar.make(root, "DNS failed. Enter device IP.", Snackbar.LENGTH_LONG).show();
            return;
        }
        discoveryInFlight = true;
        statusText.setText("DNS failed. Discovering '" + MDNS_SERVICE_NAME + "' via mDNS…");

        // Clears any listener left from an earlier scan, so each scan registers a fresh listener.
        stopDiscoverySafe(); // ensure no prior session

        // hold multicast lock while scanning
        try { if (mdnsLock != null && !mdnsLock.isHeld()) mdnsLock.acquire(); } catch (Exception ignore) {}

        discoveryListener = new NsdManager.DiscoveryListener() {
            // NSD calls back off the UI thread.
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                runOnUiThread(() -> {
                    discoveryInFlight = false; stopDiscoverySafe();
                    setBusy(false);
                    Snackbar.make(root, "mDNS start failed (" + errorCode + "). Enter IP.", Snackbar.LENGTH_LONG).show();
                });
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                runOnUiThread(() -> { discoveryInFlight = false; stopDiscoverySafe(); });
            }
            @Override public void onDiscoveryStarted(String serviceType) { /* scanning… */ }
            // The flag and the lock are cleared here, after the platform confirms the stop.
            @Override public void onDiscoveryStopped(String serviceType) {
                runOnUiThread(() -> {
                    discoveryInFlight = false;
                    try { if (mdnsLock != null && mdnsLock.isHeld()) mdnsLock.release(); } catch (Exception ignore) {}
                });
            }
            @Override public void onServiceFound(NsdServiceInfo info) {
                if (!MDNS_SERVICE_TYPE.equalsIgnoreCase(info.getServiceType())) return;
                if (!info.getServiceName().equalsIgnoreCase(MDNS_SERVICE_NAME)) return;
                // Each matching service that is found starts a resolve; a successful resolve ends
                // the scan and retries the request.
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        runOnUiThread(() -> {
                            stopDiscoverySafe();
                            setBusy(false);
                            Snackbar.make(root, "mDNS resolve failed (" + errorCode + "). Enter IP.", Snackbar.LENGTH_LONG).show();
                        });
                    }
                    @Override public void onServiceResolved(NsdServiceInfo fullInfo) {
                        runOnUiThread(() -> {
                            InetAddress inet = fullInfo.getHost();
                            int port = fullInfo.getPort(); // default port 80 is omitted
                            String hostIp = inet.getHostAddress();
                            String newBase = "http://" + hostIp + (port == 80 ? "" : (":" + port));
                            hostInput.setText(newBase);
                            saveHostPref(newBase);
                            String path = extractPathAndQuery(originalUrl);
                            // Discovery is stopped before the retry, so a DNS failure on the new
                            // address can start a fresh scan.
                            stopDiscoverySafe();
                            setBusy(false);
                            hit(newBase + path); // retry the same request now with resolved IP
                        });
                    }
                });
            }
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) { /* ignore */ }
        };

        try {
            nsd.discoverServices(MDNS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            // A scan still running after 15 s found no device.
            NsdManager.DiscoveryListener scan = discoveryListener;
            root.postDelayed(() -> {
                if (discoveryListener != scan) return;
                discoveryInFlight = false; stopDiscoverySafe();
                setBusy(false);
                Snackbar.make(root, "mDNS found no '" + MDNS_SERVICE_NAME + "'. Enter IP.", Snackbar.LENGTH_LONG).show();
            }, 15000);
        } catch (Exception e) {
            discoveryInFlight = false;
            stopDiscoverySafe();
            setBusy(false);
            Snackbar.make(root, "mDNS error: " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the current listener, ignoring errors such as a listener that is not registered, then
     * clears it and releases the lock. A second call does nothing, which lets the many exit paths
     * call it freely.
     */
    private void stopDiscoverySafe() {
        try { if (nsd != null && discoveryListener != null) nsd.stopServiceDiscovery(discoveryListener); } catch (Exception ignore) {}
        discoveryListener = null;
        try { if (mdnsLock != null && mdnsLock.isHeld()) mdnsLock.release(); } catch (Exception ignore) {}
    }

    /**
     * Returns "/" when the path is empty or parsing throws; the query is appended only when it is
     * non-empty.
     */
    private static String extractPathAndQuery(String fullUrl) {
        // Works for http://host/path?query
        try {
            Uri u = Uri.parse(fullUrl);
            String p = u.getEncodedPath();
            String q = u.getEncodedQuery();
            if (TextUtils.isEmpty(p)) p = "/";
            return q != null && !q.isEmpty() ? (p + "?" + q) : p;
        } catch (Exception e) {
            return "/";
        }
    }

    // -------------------- UI Helpers --------------------

    private void setBusy(boolean busy) {
        // All three buttons and all four inputs are toggled together, so no new request or edit
        // can start while a call or scan is pending.
        bOpen.setEnabled(!busy);
        bClose.setEnabled(!busy);
        bCycle.setEnabled(!busy);
        hostInput.setEnabled(!busy);
        openMsInput.setEnabled(!busy);
        closeMsInput.setEnabled(!busy);
        waterSecInput.setEnabled(!busy);
    }

    private String hostOrError() {
        String base = textOf(hostInput);
        if (TextUtils.isEmpty(base)) {
            hostLayout.setError("Enter device host or IP");
            return null;
        }
        hostLayout.setError(null);
        if (!base.startsWith("http")) base = "http://" + base;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        saveHostPref(base);
        return base;
    }

    private int textIntOr(TextInputEditText edit, int def) {
        try {
            String s = textOf(edit);
            if (TextUtils.isEmpty(s)) return def;
            // Overflowing input such as "99999999999" throws NumberFormatException and returns the
            // default.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private String textOf(TextInputEditText edit) {
        // A null Editable is treated as empty text, so callers see "" rather than null.
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    // -------------------- Prefs --------------------

    private String loadHostPref() {
        // Returns null when nothing has been saved; onCreate then substitutes the default host.
        return getSharedPreferences(PREF, MODE_PRIVATE).getString(KEY_HOST, null);
    }
    private void saveHostPref(String base) {
        // apply writes asynchronously, so the click handler does not wait on storage.
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(KEY_HOST, base).apply();
    }

    // -------------------- Utils --------------------

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // Keeps max − 3 characters plus "...", so a 70-character URL with max 64 becomes 61
        // characters + "..." = 64; max must be at least 3.
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }
}
