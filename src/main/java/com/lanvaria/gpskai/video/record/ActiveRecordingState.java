/*
 * Behaviour for LocalRecording while recording runs: actions that would leave the live view first
 * show a stop dialog. Moving to settings or the gallery tries the VideoIcatchFragment first and
 * falls back to the VideoFragment. Confirming stops that fragment and shows the chosen screen with
 * the matching tab; cancelling puts the bar back on the device tab. Fullscreen and back raise the
 * same kind of dialog through FullscreenStopCallback and StopPlaybackCallback, and both
 * startRecording calls stop instead of start.
 */
package com.lanvaria.gpskai.video.record;

import com.roughike.bottombar.BottomBar;
import com.lanvaria.common.dialog.StopRecordingCallback;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.PlaybackActivity;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.fragment.PersonalCenterFragment;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.ui.fragment.VideoIcatchFragment;
import com.lanvaria.gpskai.ui.fragment.browse.ContainerFragment;
import com.lanvaria.gpskai.util.Logger;

public final class ActiveRecordingState
        implements RecordingState {

    private String tag = ActiveRecordingState.class.getSimpleName();

    /**
     * Returns the fragment tagged with VideoFragment's simple name only when it really is a
     * VideoFragment, and null otherwise; callers cast the result and stop on null.
     */
    private BaseFragment findVideoFragment(BaseActivity context) {
        BaseFragment fragment = (BaseFragment) context.getSupportFragmentManager()
                .findFragmentByTag(VideoFragment.class.getSimpleName());

        if (!(fragment instanceof VideoFragment)) {
            Logger.info(tag, "checkVideoFragment: Not VideoFragment!");
            fragment = null;
        }
        return fragment;
    }

    @Override
    public void gotoSettings(BaseActivity context, final BottomBar bottomBar) {
        // When the VideoIcatchFragment is present it takes over, and the VideoFragment path is
        // skipped even if that fragment exists too.
        if (askIcatchLiveView(context, bottomBar, R.id.tab_me)) return;
        VideoFragment fragment = (VideoFragment) findVideoFragment(context);
        // Without a VideoFragment there is no dialog and no navigation.
        if (fragment == null) return;

        final BaseActivity activity = context;
        final VideoFragment videoFragment = fragment;
        fragment.showStopLocalRecordingDialog(new StopRecordingCallback() {
            @Override
            public void onConfirm() {
                videoFragment.stopStreaming();

                PersonalCenterFragment settingFragment = PersonalCenterFragment.newInstance();
                // Here the tab is selected before the settings screen is shown; gotoGallery does
                // it the other way round.
                bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(R.id.tab_me));
                activity.showFragment(R.id.container, settingFragment, settingFragment.getClass().getSimpleName());
            }

            @Override
            public void onCancel() {
                // Cancel puts the bar back on the device tab.
                bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(R.id.tab_device));
            }
        });
    }

    @Override
    public void gotoGallery(BaseActivity context, final BottomBar bottomBar) {
        if (askIcatchLiveView(context, bottomBar, R.id.tab_gallery)) return;
        VideoFragment fragment = (VideoFragment) findVideoFragment(context);
        if (fragment == null) return;

        final BaseActivity activity = context;
        final VideoFragment videoFragment = fragment;
        fragment.showStopLocalRecordingDialog(new StopRecordingCallback() {
            @Override
            public void onConfirm() {
                videoFragment.stopStreaming();

                ContainerFragment containerFragment = new ContainerFragment();
                activity.showFragment(R.id.container, containerFragment, ContainerFragment.class.getSimpleName());
                bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(R.id.tab_gallery));

            }

            @Override
            public void onCancel() {
                bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(R.id.tab_device));
            }
        });
    }

    /**
     * The iCatch camera's live view, while it stands, asks the same: confirm stops its recording
     * and shows the tab's screen (the me tab's or the gallery's). False without that view.
     */
    private boolean askIcatchLiveView(final BaseActivity activity, final BottomBar bottomBar, final int tabId) {
        final VideoIcatchFragment fragment = (VideoIcatchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoIcatchFragment.class.getSimpleName());
        // A null lookup means that view is absent, and false lets the caller go on to the
        // VideoFragment.
        if (fragment == null) return false;
        fragment.showStopLocalRecordingDialog(new StopRecordingCallback() {
            @Override
            public void onConfirm() {
                fragment.stopRecording();
                // Any tabId other than tab_me gets a ContainerFragment; the two callers pass only
                // tab_me or tab_gallery.
                BaseFragment screen = tabId == R.id.tab_me ? PersonalCenterFragment.newInstance() : new ContainerFragment();
                activity.showFragment(R.id.container, screen, screen.getClass().getSimpleName());
                bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(tabId));
            }

            @Override
            public void onCancel() {
                bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(R.id.tab_device));
            }
        });
        // This returns true at once, although the dialog's answer comes later, so the caller stops
        // there.
        return true;
    }

    @Override
    public void gotoFullscreen(BaseFragment fragment) {
        // Only a VideoFragment is handled; any other fragment is ignored.
        if (!(fragment instanceof VideoFragment)) return;

        VideoFragment videoFragment = (VideoFragment) fragment;
        // Confirm stops streaming and reopens playback 100 ms later, while cancel does nothing.
        videoFragment.showStopLocalRecordingDialog(new FullscreenStopCallback(videoFragment));
    }

    @Override
    public void startRecording(BaseFragment fragment) {
        // While recording, this stops streaming rather than starting anything.
        if (!(fragment instanceof VideoFragment)) return;

        ((VideoFragment) fragment).stopStreaming();
    }

    @Override
    public void returnBack(BaseActivity context) {
        // Back from PlaybackActivity asks first; on confirm, recording stops and the activity goes
        // back 100 ms later.
        if (!(context instanceof PlaybackActivity)) return;

        PlaybackActivity activity = (PlaybackActivity) context;
        activity.showStopRecordingDialog(new StopPlaybackCallback(activity));
    }

    @Override
    public void startRecording(BaseActivity context) {
        // Stops PlaybackActivity's recording; other activities are ignored.
        if (!(context instanceof PlaybackActivity)) return;

        ((PlaybackActivity) context).stopRecording();
    }

}
