// Stand-in for the DLNA library's IController (com.haotsang.dlna_lib, not served by any
// registry): the AVTransport controls a cast screen uses, and PlayerMonitor, the callbacks through
// which a controller reports what the renderer answered.
package com.haotsang.dlna_lib.control;

import org.cybergarage.upnp.Device;

public interface IController {

    /** Callbacks of a controller; MultiPointController delivers them on the main thread. */
    interface PlayerMonitor {
        void onPreparing();

        void onPlay();

        void onPause();

        void onStop();

        void onError();

        void onProgressUpdated(int currentTimeSeconds);

        void onSeekComplete();

        void onMuteStatusChanged(boolean mute);

        void onPlayItemChanged();

        void onComplete();

        void onGetMediaDuration(int totalTimeSeconds);

        void onVolumeChanged(int volume);

        void onGetMaxVolume(int maxVolume);
    }

    void setPlayMonitor(PlayerMonitor monitor);

    void play(Device device, String url);

    void seek(Device device, int positionSeconds);

    void pause(Device device);

    void resume(Device device, int positionSeconds);

    void stop(Device device);

    void getPositionInfo(Device device);

    void getMediaDuration(Device device);

    void getTransportState(Device device);

    boolean isPlaying();

    boolean isPaused();
}
