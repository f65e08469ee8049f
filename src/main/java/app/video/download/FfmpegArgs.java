/*
 * Builds an ffmpeg argument array that takes a time range from the input, re-encodes it with
 * libx264 and aac, and applies a crop filter of the given size and offset.
 */
package app.video.download;

public class FfmpegArgs {
    public static String[] buildCropArgs(String inFile, String startTime, String duration,
                                         String cutWidth, String cutHeight, String offsetX, String offsetY, String exportFile) {
        String cmd = String.format("ffmpeg -ss %s -t %s -i %s " +
                        "-c:v libx264 -c:a aac -strict experimental -b:a 98k " +
                        "-filter:v crop=%s:%s:%s:%s %s"
                , startTime, duration, inFile,
                cutWidth, cutHeight, offsetX, offsetY,
                exportFile);
        // The command is split on single spaces, so each argument passed in must itself contain no
        // space.
        return cmd.split(" ");
    }
}
