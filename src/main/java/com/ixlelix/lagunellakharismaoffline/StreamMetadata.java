package com.ixlelix.lagunellakharismaoffline;

/**
 * What a SHOUTcast v1 status page (7.html) says about a stream.
 */
public class StreamMetadata {

    /**
     * Shared by every caller; its public fields must never be written.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Empty, not null, so empty() has a title.
     */
    private String songTitle = "";

    /** The shared instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song title", with or without
     * its html tags. The song title may contain commas. Returns null for a short or malformed line.
     */
    public static StreamMetadata parse(String text) {
        // Tags are stripped, then at most seven fields split off; e.g.
        // "<body>12,1,40,100,30,128,Song, Live</body>" gives title "Song, Live".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            // Order is current, status, peak, max, unique, bitrate; any non-number rejects the
            // whole line.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Kept untrimmed.
        metadata.songTitle = fields[6];
        return metadata;
    }
}
