/**
 * Shared constants: record store names for the score, sound and game records, plus byte codes for
 * left/right direction and off/on flags.
 */
public class RecordConstants {
    // Record store names
    public static final String RECORD_SCORE = "SCORE";
    public static final String RECORD_SOUND = "SOUND";
    public static final String RECORD_GAMERECORD = "GAMERECORD";
    
    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;
    
    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;
}
