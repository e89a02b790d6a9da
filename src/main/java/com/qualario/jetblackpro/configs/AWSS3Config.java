/*
 * Holds the storage bucket settings: the bucket name, a format string for image addresses, and the
 * names of the firmware metadata and preloaded plist files. It also holds the credential pair. The
 * access key and secret key are each kept as eleven string parts. getAccessKey and getSecretKey
 * join them only at call time, through eleven-slot %s format strings, in part order 0 to 10.
 */
package com.qualario.jetblackpro.configs;

/**
 * Aws S3
 */
public class AWSS3Config {

    public static final String BUCKET = "example-media-bucket";
    /**
     * This field is not final, so it can be reassigned at runtime. Filling its %s through
     * String.format with an image name gives that name plus .jpg inside the bucket's address.
     */
    public static String IMAGE_URL = "https://s3-ap-southeast-2.amazonaws.com/" + BUCKET
            + "/%s.jpg";

    public static final String FIRMWARE_FOLDER = "Firmwares";
    /**
     * The parts are joined with a literal forward slash, not File.separator, which gives
     * Firmwares/firmwares_2020.plist.
     */
    public static final String FIRMWARE_METADATA_PATH = FIRMWARE_FOLDER + "/firmwares_2020.plist";
    /**
     * The three preloaded session names differ only in their suffix, which is zh, jp or none.
     */
    public static final String FILE_PRELOAD_SESSION_ZH = "preloaded-sessions-zh.plist";
    public static final String FILE_PRELOAD_SESSION_JP = "preloaded-sessions-jp.plist";
    public static final String FILE_PRELOAD_SESSION = "preloaded-sessions.plist";
    public static final String FILE_PRELOAD_TRAINER = "preloaded-trainers.plist";
    // Private Fields
    private static final String secretKeyPart0 = "YOUR_SECRET_KEY_PART_0";
    private static final String secretKeyPart1 = "YOUR_SECRET_KEY_PART_1";
    private static final String secretKeyPart2 = "YOUR_SECRET_KEY_PART_2";
    private static final String secretKeyPart3 = "YOUR_SECRET_KEY_PART_3";
    private static final String secretKeyPart4 = "YOUR_SECRET_KEY_PART_4";
    private static final String secretKeyPart5 = "YOUR_SECRET_KEY_PART_5";
    private static final String secretKeyPart6 = "YOUR_SECRET_KEY_PART_6";
    private static final String secretKeyPart7 = "YOUR_SECRET_KEY_PART_7";
    private static final String secretKeyPart8 = "YOUR_SECRET_KEY_PART_8";
    private static final String secretKeyPart9 = "YOUR_SECRET_KEY_PART_9";
    private static final String secretKeyPart10 = "YOUR_SECRET_KEY_PART_10";
    /**
     * Has eleven %s slots, one per part. When a part is added or removed, the format and the
     * getSecretKey arguments must change together. Otherwise String.format ignores the extra
     * arguments or throws MissingFormatArgumentException.
     */
    private static final String SECRET_ACCESS_KEY_FORMAT = "%s%s%s%s%s%s%s%s%s%s%s";

    private static final String accessKeyPart0 = "YOUR_ACCESS_KEY_PART_0";
    private static final String accessKeyPart1 = "YOUR_ACCESS_KEY_PART_1";
    private static final String accessKeyPart2 = "YOUR_ACCESS_KEY_PART_2";
    private static final String accessKeyPart3 = "YOUR_ACCESS_KEY_PART_3";
    private static final String accessKeyPart4 = "YOUR_ACCESS_KEY_PART_4";
    private static final String accessKeyPart5 = "YOUR_ACCESS_KEY_PART_5";
    private static final String accessKeyPart6 = "YOUR_ACCESS_KEY_PART_6";
    private static final String accessKeyPart7 = "YOUR_ACCESS_KEY_PART_7";
    private static final String accessKeyPart8 = "YOUR_ACCESS_KEY_PART_8";
    private static final String accessKeyPart9 = "YOUR_ACCESS_KEY_PART_9";
    private static final String accessKeyPart10 = "YOUR_ACCESS_KEY_PART_10";
    /**
     * Uses the same eleven-slot layout as SECRET_ACCESS_KEY_FORMAT and is filled by getAccessKey.
     */
    private static final String ACCESS_KEY_FORMAT = "%s%s%s%s%s%s%s%s%s%s%s";

    /**
     * Builds a new joined string on each call; nothing is cached.
     */
    public static String getSecretKey() {
        return String.format(SECRET_ACCESS_KEY_FORMAT,
                secretKeyPart0, secretKeyPart1, secretKeyPart2, secretKeyPart3, secretKeyPart4,
                secretKeyPart5,
                secretKeyPart6, secretKeyPart7, secretKeyPart8, secretKeyPart9, secretKeyPart10);
    }

    public static String getAccessKey() {
        return String
                .format(ACCESS_KEY_FORMAT, accessKeyPart0, accessKeyPart1, accessKeyPart2,
                        accessKeyPart3,
                        accessKeyPart4, accessKeyPart5, accessKeyPart6, accessKeyPart7,
                        accessKeyPart8, accessKeyPart9, accessKeyPart10);
    }
}
