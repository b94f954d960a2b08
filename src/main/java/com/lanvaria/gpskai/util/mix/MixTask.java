/*
 * Posted to the mixer's handler by startMixing, and picks which audio file goes into the mix. It
 * first points the mixer's shared musicPath at the song's file. When the song's duration is at
 * least the value e.a gives for the video, mixing starts at once. Otherwise it lists the song file
 * enough times to reach past that value and hands the list to EpEditor with a timestamped output
 * path. ConcatCallback then carries on from that call's result.
 */
package com.lanvaria.gpskai.util.mix;

import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;

import io.microshow.rxffmpeg.EpEditor;
import io.microshow.rxffmpeg.e;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class MixTask implements Runnable {


    final MusicMixer mixer;
    final Song song;
    final String videoPath;

    MixTask(MusicMixer mixer, Song song, String videoPath){
        this.mixer = mixer;
        this.song = song;
        this.videoPath = videoPath;
    }

    public void run() {
        int songLength;
        // musicPath is mixer state that mixAudio reads; ConcatCallback replaces it later when the
        // repeated file is built.
        mixer.musicPath = song.path;  //指定mp3 路径
        Logger.debug("rxffmpeg", "mp3Path = "+ mixer.musicPath);
        Logger.debug("rxffmpeg", "inputVideoUrl = "+ videoPath);
        // song.duration is in milliseconds, as the video's length from e.a.
        songLength = song.duration;  //裁剪长度=音频长度
        // 如果视频时长<= 背景音乐时长  就直接合成
        if (songLength >= e.a(videoPath)) {
            mixer.mixAudioAccess(videoPath);
            Logger.info("rxffmpeg", "1.如果视频时长<= 背景音乐时长  就直接合成");
        } else {
            Logger.info("rxffmpeg", "2.如果视频时长>背景音乐时长，得先把背景音乐合成");
            List<io.microshow.rxffmpeg.a> videoInfoList = new ArrayList<>();
            videoInfoList.add(new io.microshow.rxffmpeg.a(mixer.musicPath));
            int totalLength = songLength;
            // Example: a song of 30000 against a video value of 70000 gives totalLength 30000,
            // then 60000, then 90000, so the list ends with three copies. The songLength > 0 test
            // keeps a zero duration from looping forever.
            while (songLength > 0 && e.a(videoPath) >= totalLength) {
                totalLength = totalLength + songLength;
                videoInfoList.add(new io.microshow.rxffmpeg.a(mixer.musicPath));
            }
            //文件名（MP3_时间戳.mp3）
            new File(StoragePaths.MP3_DIR).mkdirs();
            // The path is stored without an extension; ".mp3" is appended both for EpEditor's
            // output and in ConcatCallback, so the two must stay in step.
            final String audioPath = StoragePaths.MP3_DIR + File.separator + "MP3_" + System.currentTimeMillis();
            //合成音频
            EpEditor.a().a(MainApplication.getInstance().getApplicationContext(),
                    videoInfoList, new EpEditor.b(audioPath + ".mp3"), new ConcatCallback(this, audioPath));

        }
    }

}
