/*
 * Behaviour for LocalRecording when nothing is recording, and its initial state: each action runs
 * at once with no dialog. Settings and gallery replace the container with a new fragment tagged by
 * its class name and leave the bottom bar alone. Fullscreen opens playback, and on
 * PlaybackActivity, back and startRecording go back or start recording. Arguments of any other
 * type are ignored.
 */
package com.lanvaria.gpskai.video.record;

import com.roughike.bottombar.BottomBar;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.PlaybackActivity;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.fragment.PersonalCenterFragment;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.ui.fragment.browse.ContainerFragment;

public final class IdleRecordingState
        implements RecordingState {

    @Override
    public void gotoSettings(BaseActivity context, BottomBar bottomBar) {
        PersonalCenterFragment fragment = PersonalCenterFragment.newInstance();
        context.showFragment(R.id.container, fragment, fragment.getClass().getSimpleName());
    }

    @Override
    public void gotoGallery(BaseActivity context, BottomBar bottomBar) {
        context.showFragment(R.id.container, new ContainerFragment(), ContainerFragment.class.getSimpleName());
    }

    @Override
    public void gotoFullscreen(BaseFragment fragment) {
        if (!(fragment instanceof VideoFragment)) return;

        ((VideoFragment) fragment).openPlayback(null);
    }

    @Override
    public void startRecording(BaseFragment fragment) {
        // From a VideoFragment this only shows the no-card dialog; recording itself starts through
        // the PlaybackActivity overload.
        if (!(fragment instanceof VideoFragment)) return;

        ((VideoFragment) fragment).showNoCardDialog();
    }

    @Override
    public void returnBack(BaseActivity context) {
        if (!(context instanceof PlaybackActivity)) return;

        ((PlaybackActivity) context).goBack();
    }

    @Override
    public void startRecording(BaseActivity context) {
        if (!(context instanceof PlaybackActivity)) return;

        ((PlaybackActivity) context).startRecording();
    }
}
