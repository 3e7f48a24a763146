package kr.velrovio.tools;

import java.util.List;

/**
 * Gson models that BKURLTools parses into: a page's "videoDetails" and "streamingData" objects,
 * and the stream parser server's reply ({"title": ..., "url": ...}, url being the playable stream).
 */
public class BKYoutube {
    public static class VideoData {
        public String videoId;
        public String title;
        public String lengthSeconds;
    }

    public static class Format {
        public String url;
        public String mimeType;
        public String qualityLabel;
    }

    public static class StreamingData {
        public String expiresInSeconds;
        public List<Format> formats;
    }

    public static class StreamingData2 {
        public String title;
        public String url;
    }
}
