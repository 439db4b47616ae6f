// Stand-in for the TV a user casts to: a plain UPnP MediaRenderer built with the served UPnP stack
// (org.cybergarage.upnp, it.cnr.isti.domoware.cyberdomo:upnp-stack:1.8.0). It plays nothing: it
// answers the AVTransport actions the app posts (SetAVTransportURI, Play, Pause, Stop, Seek,
// GetPositionInfo, GetMediaInfo, GetTransportInfo) from its own state; while PLAYING its position
// runs with the clock up to the duration it claims (default 600 s), then it is STOPPED.
//
// It stays on this machine: its HTTP server and SSDP socket are bound to 127.0.0.1 only
// (confineToLoopback), and it sends no NOTIFY announcements, because the stack sends those from a
// wildcard socket that leaves by the default route whatever the TTL. A control point finds it by
// M-SEARCH, which it answers over loopback, when that control point's stack is confined the same way
// (StandInTv.confineToLoopback() in the control point's JVM, as CastTest does).
//
// Run from the repo root (prints each action it answers; Ctrl-C stops it):
//   java -cp ~/.m2/repository/it/cnr/isti/domoware/cyberdomo/upnp-stack/1.8.0/upnp-stack-1.8.0.jar \
//        stubs/src/main/java/stubs/tv/StandInTv.java ["friendly name"] [duration seconds]
// Tests start it in-process: new StandInTv("Stand-in TV", 600).start().
package stubs.tv;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.control.ActionListener;

public class StandInTv implements ActionListener {
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final Device device;
    private final int durationSeconds;

    // Transport state, guarded by this.
    private String transportState = "NO_MEDIA_PRESENT";
    private String currentUri = "";
    private String currentUriMetaData = "";
    private long positionMs;        // position when the clock last stopped or was set
    private long playingSinceMs;    // clock time PLAYING began, valid while PLAYING

    /** Binds the UPnP stack of this JVM (TV and control points alike) to 127.0.0.1 only, multicast TTL 0. */
    public static void confineToLoopback() {
        HostInterface.USE_LOOPBACK_ADDR = true;
        HostInterface.setInterface("127.0.0.1");
        UPnP.setTimeToLive(0);
    }

    public StandInTv(String friendlyName, int durationSeconds) {
        confineToLoopback();
        this.durationSeconds = durationSeconds;
        try {
            device = new Device() {
                // No NOTIFY (see the top of this file): found by M-SEARCH only.
                @Override
                public void announce() {
                }

                // Empty as well, so stop() sends no ssdp:byebye and a control point is not told
                // that the device has left.
                @Override
                public void byebye() {
                }
            };
            // as UTF-8 bytes: loadDescription(String) reads the string through StringBufferInputStream,
            // which keeps only each char's low byte, so a non-ASCII friendly name would not parse
            device.loadDescription(new ByteArrayInputStream(
                    description(friendlyName, "uuid:" + UPnP.createUUID()).getBytes(StandardCharsets.UTF_8)));
            device.getService(AV_TRANSPORT).loadSCPD(AV_TRANSPORT_SCPD);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in TV description", e);
        }
        device.setActionListener(this);
    }

    public boolean start() {
        return device.start();
    }

    public void stop() {
        device.stop();
    }

    public Device getDevice() {
        return device;
    }

    public String getFriendlyName() {
        return device.getFriendlyName();
    }

    public synchronized String getTransportState() {
        tick();
        return transportState;
    }

    public synchronized String getCurrentUri() {
        return currentUri;
    }

    public synchronized int getPositionSeconds() {
        tick();
        return (int) (positionMs / 1000);
    }

    @Override
    public synchronized boolean actionControlReceived(Action action) {
        tick();
        String name = action.getName();
        boolean ok = answer(action, name);
        System.out.println("StandInTv: " + name + (ok ? "" : " (refused)") + " -> " + transportState
                + " " + format(positionMs / 1000) + " " + currentUri);
        return ok;
    }

    private boolean answer(Action action, String name) {
        switch (name) {
            case "SetAVTransportURI": {
                // Only an empty URI is refused; any other URI is taken as it is, never fetched or
                // checked for its content type, so a URI that a real renderer could not play still
                // succeeds here.
                String uri = action.getArgumentValue("CurrentURI");
                if (uri == null || uri.isEmpty()) {
                    return refuse(action, 714, "Illegal MIME-type");
                }
                currentUri = uri;
                String meta = action.getArgumentValue("CurrentURIMetaData");
                currentUriMetaData = meta == null ? "" : meta;
                transportState = "STOPPED";
                positionMs = 0;
                return true;
            }
            // The Speed argument is not read: any speed is accepted and GetTransportInfo always
            // reports 1, whereas a renderer that supports only normal speed answers other speeds
            // with error 717.
            case "Play":
                if (currentUri.isEmpty()) {
                    return refuse(action, 701, "Transition not available");
                }
                if (!"PLAYING".equals(transportState)) {
                    transportState = "PLAYING";
                    playingSinceMs = System.currentTimeMillis();
                }
                return true;
            case "Pause":
                if (!"PLAYING".equals(transportState)) {
                    return refuse(action, 701, "Transition not available");
                }
                transportState = "PAUSED_PLAYBACK";
                return true;
            case "Stop":
                if (!currentUri.isEmpty()) {
                    transportState = "STOPPED";
                }
                positionMs = 0;
                return true;
            case "Seek": {
                String unit = action.getArgumentValue("Unit");
                int target = parse(action.getArgumentValue("Target"));
                // Only time-based units are accepted; ABS_COUNT, REL_COUNT, TRACK_NR and the other
                // seek units the AVTransport standard defines get 710, and ABS_TIME is handled
                // exactly like REL_TIME.
                if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
                    return refuse(action, 710, "Seek mode not supported");
                }
                if (currentUri.isEmpty() || target < 0 || target > durationSeconds) {
                    return refuse(action, 711, "Illegal seek target");
                }
                positionMs = target * 1000L;
                playingSinceMs = System.currentTimeMillis();
                return true;
            }
            case "GetPositionInfo": {
                String pos = format(positionMs / 1000);
                action.setArgumentValue("Track", currentUri.isEmpty() ? 0 : 1);
                action.setArgumentValue("TrackDuration", currentUri.isEmpty() ? "00:00:00" : format(durationSeconds));
                action.setArgumentValue("TrackMetaData", currentUriMetaData);
                action.setArgumentValue("TrackURI", currentUri);
                action.setArgumentValue("RelTime", pos);
                action.setArgumentValue("AbsTime", pos);
                action.setArgumentValue("RelCount", Integer.MAX_VALUE);
                action.setArgumentValue("AbsCount", Integer.MAX_VALUE);
                return true;
            }
            case "GetMediaInfo":
                action.setArgumentValue("NrTracks", currentUri.isEmpty() ? 0 : 1);
                action.setArgumentValue("MediaDuration", currentUri.isEmpty() ? "00:00:00" : format(durationSeconds));
                action.setArgumentValue("CurrentURI", currentUri);
                action.setArgumentValue("CurrentURIMetaData", currentUriMetaData);
                action.setArgumentValue("NextURI", "");
                action.setArgumentValue("NextURIMetaData", "");
                action.setArgumentValue("PlayMedium", currentUri.isEmpty() ? "NONE" : "NETWORK");
                action.setArgumentValue("RecordMedium", "NOT_IMPLEMENTED");
                action.setArgumentValue("WriteStatus", "NOT_IMPLEMENTED");
                return true;
            case "GetTransportInfo":
                action.setArgumentValue("CurrentTransportState", transportState);
                action.setArgumentValue("CurrentTransportStatus", "OK");
                action.setArgumentValue("CurrentSpeed", "1");
                return true;
            default:
                return refuse(action, 401, "Invalid Action");
        }
    }

    private static boolean refuse(Action action, int code, String description) {
        action.setStatus(code, description);
        return false;
    }

    /** Moves the clock on while PLAYING; at the end of the media the renderer stops by itself. */
    private void tick() {
        if (!"PLAYING".equals(transportState)) {
            return;
        }
        long now = System.currentTimeMillis();
        positionMs += now - playingSinceMs;
        playingSinceMs = now;
        if (positionMs >= durationSeconds * 1000L) {
            positionMs = 0;
            transportState = "STOPPED";
        }
    }

    static String format(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** "h:mm:ss[.f]" to whole seconds; -1 for anything else. */
    static int parse(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + (int) Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The device lists only AVTransport; a MediaRenderer as the UPnP AV standard defines it also
     * carries RenderingControl and ConnectionManager, so volume, mute and protocol-info requests
     * find no service here.
     */
    private static String description(String friendlyName, String udn) {
        String name = friendlyName.replace("&", "&amp;").replace("<", "&lt;");
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + " <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + " <device>\n"
                + "  <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "  <friendlyName>" + name + "</friendlyName>\n"
                + "  <manufacturer>stub</manufacturer>\n"
                + "  <modelName>StandInTv</modelName>\n"
                + "  <UDN>" + udn + "</UDN>\n"
                + "  <serviceList>\n"
                + "   <service>\n"
                + "    <serviceType>" + AV_TRANSPORT + "</serviceType>\n"
                + "    <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>\n"
                + "    <SCPDURL>/AVTransport/scpd.xml</SCPDURL>\n"
                + "    <controlURL>/AVTransport/control</controlURL>\n"
                + "    <eventSubURL>/AVTransport/event</eventSubURL>\n"
                + "   </service>\n"
                + "  </serviceList>\n"
                + " </device>\n"
                + "</root>\n";
    }

    private static String action(String name, String... args) {
        StringBuilder b = new StringBuilder("  <action><name>").append(name).append("</name><argumentList>\n");
        b.append("   <argument><name>InstanceID</name><direction>in</direction>"
                + "<relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>\n");
        for (String arg : args) {
            String[] p = arg.split(" "); // "in|out Name StateVariable"
            b.append("   <argument><name>").append(p[1]).append("</name><direction>").append(p[0])
                    .append("</direction><relatedStateVariable>").append(p[2])
                    .append("</relatedStateVariable></argument>\n");
        }
        return b.append("  </argumentList></action>\n").toString();
    }

    /**
     * Every state variable is declared with sendEvents="no" and the table has no LastChange, so
     * the service has nothing to event; a renderer following the AVTransport standard events its
     * changes through LastChange, so subscribers here learn of a state change only by asking.
     */
    private static String variable(String name, String type) {
        return "  <stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type
                + "</dataType></stateVariable>\n";
    }

    static final String AV_TRANSPORT_SCPD = "<?xml version=\"1.0\"?>\n"
            + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n"
            + " <specVersion><major>1</major><minor>0</minor></specVersion>\n"
            + " <actionList>\n"
            + action("SetAVTransportURI", "in CurrentURI AVTransportURI",
                    "in CurrentURIMetaData AVTransportURIMetaData")
            + action("Play", "in Speed TransportPlaySpeed")
            + action("Pause")
            + action("Stop")
            + action("Seek", "in Unit A_ARG_TYPE_SeekMode", "in Target A_ARG_TYPE_SeekTarget")
            + action("GetPositionInfo", "out Track CurrentTrack", "out TrackDuration CurrentTrackDuration",
                    "out TrackMetaData CurrentTrackMetaData", "out TrackURI CurrentTrackURI",
                    "out RelTime RelativeTimePosition", "out AbsTime AbsoluteTimePosition",
                    "out RelCount RelativeCounterPosition", "out AbsCount AbsoluteCounterPosition")
            + action("GetMediaInfo", "out NrTracks NumberOfTracks", "out MediaDuration CurrentMediaDuration",
                    "out CurrentURI AVTransportURI", "out CurrentURIMetaData AVTransportURIMetaData",
                    "out NextURI NextAVTransportURI", "out NextURIMetaData NextAVTransportURIMetaData",
                    "out PlayMedium PlaybackStorageMedium", "out RecordMedium RecordStorageMedium",
                    "out WriteStatus RecordMediumWriteStatus")
            + action("GetTransportInfo", "out CurrentTransportState TransportState",
                    "out CurrentTransportStatus TransportStatus", "out CurrentSpeed TransportPlaySpeed")
            + " </actionList>\n"
            + " <serviceStateTable>\n"
            + variable("A_ARG_TYPE_InstanceID", "ui4")
            + variable("AVTransportURI", "string")
            + variable("AVTransportURIMetaData", "string")
            + variable("NextAVTransportURI", "string")
            + variable("NextAVTransportURIMetaData", "string")
            + variable("TransportPlaySpeed", "string")
            + variable("A_ARG_TYPE_SeekMode", "string")
            + variable("A_ARG_TYPE_SeekTarget", "string")
            + variable("CurrentTrack", "ui4")
            + variable("CurrentTrackDuration", "string")
            + variable("CurrentTrackMetaData", "string")
            + variable("CurrentTrackURI", "string")
            + variable("RelativeTimePosition", "string")
            + variable("AbsoluteTimePosition", "string")
            + variable("RelativeCounterPosition", "i4")
            + variable("AbsoluteCounterPosition", "i4")
            + variable("NumberOfTracks", "ui4")
            + variable("CurrentMediaDuration", "string")
            + variable("PlaybackStorageMedium", "string")
            + variable("RecordStorageMedium", "string")
            + variable("RecordMediumWriteStatus", "string")
            + variable("TransportState", "string")
            + variable("TransportStatus", "string")
            + " </serviceStateTable>\n"
            + "</scpd>\n";

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Stand-in TV";
        int duration = args.length > 1 ? Integer.parseInt(args[1]) : 600;
        StandInTv tv = new StandInTv(name, duration);
        if (!tv.start()) {
            System.err.println("StandInTv: could not start");
            System.exit(1);
        }
        System.out.println("StandInTv: \"" + name + "\" at http://127.0.0.1:" + tv.device.getHTTPPort()
                + "/description.xml (loopback only, SSDP TTL 0)");
        Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
        Thread.currentThread().join();
    }
}
