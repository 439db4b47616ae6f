// Stand-in for the DLNA library's MultiPointController (com.haotsang.dlna_lib, not served by any
// registry): drives a renderer's AVTransport service through the served UPnP stack
// (org.cybergarage.upnp). Every call returns at once; the actions are posted, in call order, on
// one background thread with InstanceID 0, and the renderer's answers are reported to the
// PlayerMonitor on the main thread. A failed or unanswered action, a null device or a device
// without AVTransport reports onError.
package com.haotsang.dlna_lib.control;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.UPnPStatus;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiPointController implements IController {
    private static final String TAG = "MultiPointController";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String STATE_PLAYING = "PLAYING";
    private static final String STATE_PAUSED = "PAUSED_PLAYBACK";
    private static final String STATE_STOPPED = "STOPPED";

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dlna-control");
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile PlayerMonitor monitor;
    /** Last transport state known from the renderer's answers. */
    private volatile String transportState = STATE_STOPPED;
    /** The device that plays: while it plays, its position is asked for every second. */
    private volatile Device playingDevice;
    private final Runnable pollPosition = new Runnable() {
        @Override
        public void run() {
            Device device = playingDevice;
            if (device != null && STATE_PLAYING.equals(transportState)) {
                getPositionInfo(device);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    public MultiPointController() {
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        this.monitor = monitor;
    }

    /** SetAVTransportURI, then Play: onPreparing first, onPlay once the renderer plays. */
    @Override
    public void play(Device device, String url) {
        report(PlayerMonitor::onPreparing);
        run(device, service -> {
            if (url == null || url.isEmpty()) {
                Log.w(TAG, "play: empty url");
                return false;
            }
            Action setUri = action(service, "SetAVTransportURI");
            if (setUri == null) {
                return false;
            }
            setUri.setArgumentValue("CurrentURI", url);
            setUri.setArgumentValue("CurrentURIMetaData", metadata(url));
            if (!post(setUri)) {
                return false;
            }
            if (!postPlay(service)) {
                return false;
            }
            transportState = STATE_PLAYING;
            report(PlayerMonitor::onPlay);
            pollWhilePlaying(device);
            return true;
        });
    }

    @Override
    public void seek(Device device, int positionSeconds) {
        run(device, service -> {
            if (!postSeek(service, positionSeconds)) {
                return false;
            }
            report(PlayerMonitor::onSeekComplete);
            return true;
        });
    }

    @Override
    public void pause(Device device) {
        run(device, service -> {
            Action pause = action(service, "Pause");
            if (pause == null || !post(pause)) {
                return false;
            }
            transportState = STATE_PAUSED;
            report(PlayerMonitor::onPause);
            return true;
        });
    }

    /** Play, then (for a position above 0) Seek to that position. */
    @Override
    public void resume(Device device, int positionSeconds) {
        run(device, service -> {
            if (!postPlay(service)) {
                return false;
            }
            transportState = STATE_PLAYING;
            report(PlayerMonitor::onPlay);
            pollWhilePlaying(device);
            if (positionSeconds > 0) {
                if (!postSeek(service, positionSeconds)) {
                    return false;
                }
                report(PlayerMonitor::onSeekComplete);
            }
            return true;
        });
    }

    @Override
    public void stop(Device device) {
        run(device, service -> {
            Action stop = action(service, "Stop");
            if (stop == null || !post(stop)) {
                return false;
            }
            transportState = STATE_STOPPED;
            playingDevice = null;
            report(PlayerMonitor::onStop);
            return true;
        });
    }

    /** GetPositionInfo: RelTime goes to onProgressUpdated, a known TrackDuration to onGetMediaDuration. */
    @Override
    public void getPositionInfo(Device device) {
        run(device, service -> {
            Action info = action(service, "GetPositionInfo");
            if (info == null || !post(info)) {
                return false;
            }
            int position = parseTime(info.getArgumentValue("RelTime"));
            int duration = parseTime(info.getArgumentValue("TrackDuration"));
            report(m -> m.onProgressUpdated(position));
            if (duration > 0) {
                report(m -> m.onGetMediaDuration(duration));
            }
            return true;
        });
    }

    /** GetMediaInfo: MediaDuration goes to onGetMediaDuration (0 when the renderer does not know it). */
    @Override
    public void getMediaDuration(Device device) {
        run(device, service -> {
            Action info = action(service, "GetMediaInfo");
            if (info == null || !post(info)) {
                return false;
            }
            int duration = parseTime(info.getArgumentValue("MediaDuration"));
            report(m -> m.onGetMediaDuration(duration));
            return true;
        });
    }

    /**
     * GetTransportInfo: CurrentTransportState becomes what isPlaying/isPaused answer. A renderer that
     * went from PLAYING to STOPPED on its own reports onComplete.
     */
    @Override
    public void getTransportState(Device device) {
        run(device, service -> {
            Action info = action(service, "GetTransportInfo");
            if (info == null || !post(info)) {
                return false;
            }
            String state = info.getArgumentValue("CurrentTransportState");
            if (state == null || state.isEmpty()) {
                return true;
            }
            String previous = transportState;
            transportState = state;
            if (STATE_PLAYING.equals(previous) && STATE_STOPPED.equals(state)) {
                report(PlayerMonitor::onComplete);
            }
            return true;
        });
    }

    @Override
    public boolean isPlaying() {
        return STATE_PLAYING.equals(transportState);
    }

    @Override
    public boolean isPaused() {
        return STATE_PAUSED.equals(transportState);
    }

    // ---- plumbing ----

    private void pollWhilePlaying(Device device) {
        playingDevice = device;
        mainHandler.removeCallbacks(pollPosition);
        mainHandler.postDelayed(pollPosition, 1000);
    }

    private interface Step {
        boolean run(Service avTransport);
    }

    private void run(Device device, Step step) {
        worker.execute(() -> {
            boolean ok;
            try {
                Service service = device == null ? null : findAvTransport(device);
                if (service == null) {
                    Log.w(TAG, "no AVTransport service on " + (device == null ? null : device.getFriendlyName()));
                    ok = false;
                } else {
                    ok = step.run(service);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "action failed", e);
                ok = false;
            }
            if (!ok) {
                report(PlayerMonitor::onError);
            }
        });
    }

    private interface Report {
        void to(PlayerMonitor monitor);
    }

    /** Runs on the main thread with the monitor set at that time (none after setPlayMonitor(null)). */
    private void report(Report report) {
        mainHandler.post(() -> {
            PlayerMonitor m = monitor;
            if (m != null) {
                report.to(m);
            }
        });
    }

    private static Service findAvTransport(Device device) {
        Service service = device.getService(AV_TRANSPORT);
        if (service != null) {
            return service;
        }
        ServiceList services = device.getServiceList();
        for (int i = 0; i < services.size(); i++) {
            Service s = services.getService(i);
            String type = s.getServiceType();
            if (type != null && type.contains(":service:AVTransport:")) {
                return s;
            }
        }
        DeviceList children = device.getDeviceList();
        for (int i = 0; i < children.size(); i++) {
            Service s = findAvTransport(children.getDevice(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** The named action with InstanceID 0 set, or null when the service lacks it. */
    private static Action action(Service service, String name) {
        Action action = service.getAction(name);
        if (action == null) {
            Log.w(TAG, "AVTransport has no action " + name);
            return null;
        }
        action.setArgumentValue("InstanceID", "0");
        return action;
    }

    private static boolean post(Action action) {
        if (action.postControlAction()) {
            return true;
        }
        UPnPStatus status = action.getControlStatus();
        Log.w(TAG, action.getName() + " failed: "
                + (status == null ? "" : status.getCode() + " " + status.getDescription()));
        return false;
    }

    private static boolean postPlay(Service service) {
        Action play = action(service, "Play");
        if (play == null) {
            return false;
        }
        play.setArgumentValue("Speed", "1");
        return post(play);
    }

    private static boolean postSeek(Service service, int positionSeconds) {
        Action seek = action(service, "Seek");
        if (seek == null) {
            return false;
        }
        seek.setArgumentValue("Unit", "REL_TIME");
        seek.setArgumentValue("Target", formatTime(Math.max(0, positionSeconds)));
        return post(seek);
    }

    static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** "h:mm:ss" with optional fraction to whole seconds; anything else (NOT_IMPLEMENTED, empty) is 0. */
    static int parseTime(String text) {
        if (text == null) {
            return 0;
        }
        String[] parts = text.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            int h = Integer.parseInt(parts[0].trim());
            int m = Integer.parseInt(parts[1].trim());
            int s = (int) Double.parseDouble(parts[2].trim());
            return h * 3600 + m * 60 + s;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String metadata(String url) {
        String escaped = url.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>Video</dc:title>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + escaped + "</res>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "</item></DIDL-Lite>";
    }
}
