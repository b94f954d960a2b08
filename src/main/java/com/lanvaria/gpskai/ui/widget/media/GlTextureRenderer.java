package com.lanvaria.gpskai.ui.widget.media;

/**
 * The texture of frames handed to the video view as Bitmaps (IjkVideoView.showFrame): decoded by
 * the caller, from the preview client, the frame processor or the gesture detector. Frames that a
 * player decodes are MediaController's.
 */
public class GlTextureRenderer extends VideoTextureRenderer {
}
