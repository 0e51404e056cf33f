/*
 * Holds the shared string keys, request paths, limits and timings that the rest of the program
 * reads by name, so values that must match on both sides of an exchange are defined once. These
 * include JSON field names, query argument names, preference keys and player action names. Several
 * groups work as pairs: DeviceObserver reads the RESPONSE_* keys from each device-list reply, and
 * the REQUEST_* paths are the relative parts it passes to RequestManager.sendRequest. Most members
 * are final; the timing and alpha values are plain static ints.
 */
package fr.belvivel.mediacenter;

public class Consts {
    public final static String PREFS_FILE                   = "MediaCenterPrefs";
    /**
     * Changing any key string here means values already saved under the old string are no longer
     * found under the new one.
     */
    public final static String PREFS_DMR                    = "DEFAULT_DMR";
    public final static String PREFS_DMS                    = "DEFAULT_DMS";
    /**
     * Ends with an underscore, unlike the neighbouring keys, so it works as the start of a longer
     * key rather than a complete one.
     */
    public final static String PREFS_PLAYLIST_INDEX         = "PLAYLIST_INDEX_";
    public final static String PREFS_PLAYING_CATEGORY       = "PLAYING_CATEGORY";

    public final static float  NB_DEVICES_TO_DISPLAY        = 4.5f;
    /**
     * Made of two en dash characters, not ASCII hyphens, so a comparison against typed hyphens
     * will not match it.
     */
    public final static String DEFAULT_TEXT_TITLE           = "––";
    /**
     * A char, not a String, so code comparing it with String initials has to convert one side
     * first.
     */
    public final static char   NON_ALPHABETIC_INITIAL       = '#';

    public final static String LAUNCH_COUNT                 = "launch_count";
    public final static String DONT_SHOW_AGAIN              = "dont_show_again";
    public final static String DATE_FIRST_LAUNCH            = "date_first_launch";

    public final static String DEFAULT_DMR_ID               = "";

    public final static int     CONNECTION_TIMEOUT          = 65000;
    public final static int     SOCKET_TIMEOUT              = 70000;

    /**
     * DeviceObserver uses this as both the first delay and the period of its server-list timer.
     * java.util.Timer counts in milliseconds, so 5000 means one check every five seconds. The
     * field is not final, so a change only affects timers created after it.
     */
    public static int DMS_CHECK_INTERVAL                    = 5000;
    public static int DMS_RETRY_INTERVAL                    = 1000;
    /**
     * Period of the renderer-list timer in DeviceObserver, one second in Timer's millisecond unit.
     * A tick sends a request only if the previous renderer reply has already come back.
     */
    public static int DMR_CHECK_INTERVAL                    = 1000;
    /**
     * All three word arrays are lower case, include multi-word entries such as "music library",
     * and keep French accents such as "vidéo". An exact match therefore needs lower-cased input
     * with accents intact and whole phrases, not single words.
     */
    public static final String[] AUDIO_WORDS                = new String[] {"musique", "musiques", "music", "musics", "audio", "songs", "music library", "my music"};
    public static final String[] VIDEO_WORDS                = new String[] {"video", "vidéo", "videos", "vidéos", "sequences", "séquences", "films", "movies", "video library"};
    public static final String[] PHOTO_WORDS                = new String[] {"photo", "photos", "image", "images", "photo library"};

    /**
     * Both limits are written as products with 1000, so the allowed range runs from 1000 to
     * 999000.
     */
    public static int PHOTO_CHECK_MAX_INTERVAL      = 999 * 1000;
    public static int PHOTO_CHECK_MIN_INTERVAL      = 1 * 1000;
    public static int ALPHA_NORMAL                  = 255;
    public static int ALPHA_DISABLED                = 128;
    public static int ALPHA_PRESSED                 = 90;
    public static int PHOTO_ANIMATION_DURATION      = 300;
    public static int TOGGLE_CONTROLS_ANIMATION_DURATION  = 300;
    public static int SWIPE_VIEWS_ANIMATION_DURATION      = 150;

    // UPnP classes
    public final static String MEDIA_CLASS_FOLDER           = "object.container";
    /**
     * Class strings follow the UPnP dotted hierarchy, so a subclass of the audio item class begins
     * with this string. A prefix test keeps such subclasses; an equality test drops them.
     */
    public final static String MEDIA_CLASS_AUDIO            = "object.item.audioItem";
    public final static String MEDIA_CLASS_VIDEO            = "object.item.videoItem";
    public final static String MEDIA_CLASS_PHOTO            = "object.item.imageItem";
    /**
     * Begins with the MEDIA_CLASS_FOLDER string, so a prefix test against the folder class also
     * accepts albums, while an equality test does not.
     */
    public final static String MEDIA_CLASS_ALBUM            = "object.container.album.musicAlbum";

    // Keys
    public final static String UPNP_UUID                    = "uuid";
    /**
     * Same string as REQUEST_ARGUMENT_SERVER_ID.
     */
    public final static String UPNP_SERVER_ID               = "serverId";

    // API keys
    public final static String UPNP_PARENT_ID               = "parentId";
    public final static String UPNP_IS_CONTAINER            = "isContainer";

    // Device keys
    public final static String UPNP_FRIENDLY_NAME           = "friendlyName";
    public final static String UPNP_MODEL_NAME              = "modelName";
    public final static String UPNP_MODEL_NUMBER            = "modelNumber";
    public final static String UPNP_DESCRIPTION_URL         = "descriptionUrl";
    /**
     * Spelled "iconUrl", while the file key UPNP_FILE_ICON_URL is "iconUri"; the two keys cannot
     * be swapped.
     */
    public final static String UPNP_DEVICE_ICON_URL         = "iconUrl";

    // File keys
    public final static String UPNP_FILE_ID                 = "id";
    public final static String UPNP_TITLE                   = "title";
    public final static String UPNP_DATE                    = "date";
    public final static String UPNP_TRACK_NUMBER            = "trackNumber";
    public final static String UPNP_ARTIST                  = "artist";
    public final static String UPNP_CREATOR                 = "creator";
    public final static String UPNP_ALBUM                   = "album";
    public final static String UPNP_FILE_ICON_URL           = "iconUri";
    public final static String UPNP_CLASS                   = "class";
    public final static String UPNP_FILE_MEDIA_URI          = "uri";
    public final static String UPNP_DURATION                = "duration";
    public final static String UPNP_ALBUM_ART_URI           = "albumArtUri";
    public final static String UPNP_RESOURCES               = "resources";

    // Player keys
    public final static String UPNP_STATE                   = "state";
    public final static String UPNP_POSITION                = "position";
    public final static String UPNP_VOLUME                  = "volume";
    public final static String UPNP_MUTE                    = "mute";
    public final static String UPNP_SHUFFLE                 = "shuffle";
    public final static String UPNP_REPEAT                  = "repeat";
    public final static String UPNP_CURRENT_TRACK_URI       = "currentTrackURI";
    /**
     * Each playlist key has a matching index key formed from the same prefix plus "Index", e.g.
     * audioPlaylist and audioPlaylistIndex.
     */
    public final static String UPNP_AUDIO_PLAYLIST          = "audioPlaylist";
    public final static String UPNP_VIDEO_PLAYLIST          = "videoPlaylist";
    public final static String UPNP_PHOTO_PLAYLIST          = "photoPlaylist";
    public final static String UPNP_AUDIO_PLAYLIST_INDEX    = "audioPlaylistIndex";
    public final static String UPNP_VIDEO_PLAYLIST_INDEX    = "videoPlaylistIndex";
    public final static String UPNP_PHOTO_PLAYLIST_INDEX    = "photoPlaylistIndex";
    public final static String UPNP_PLAYING_CATEGORY        = "playingCategory";

    // Q/R keys
    public final static String RESPONSE_TYPE_FILES          = "items";
    public final static String RESPONSE_TYPE_DEVICES        = "devices";

    // Values
    public final static String REQUEST_VALUE_SORT_BY_TITLE          = "+dc:title";
    /**
     * Same ascending form, applied to the original track number property.
     */
    public final static String REQUEST_VALUE_SORT_BY_TRACK_NUMBER   = "+upnp:originalTrackNumber";

    // Internal media player
    public final static String LOCAL_PLAYER_PLAY                    = "fr.belvivel.mediacenter.PLAY";
    public final static String LOCAL_PLAYER_PAUSE                   = "fr.belvivel.mediacenter.PAUSE";
    public final static String LOCAL_PLAYER_STOP                    = "fr.belvivel.mediacenter.STOP";
    public final static String LOCAL_PLAYER_OPEN                    = "fr.belvivel.mediacenter.OPEN";
    public final static String LOCAL_PLAYER_SEEK                    = "fr.belvivel.mediacenter.SEEK";
    public final static String LOCAL_PLAYER_MUTE                    = "fr.belvivel.mediacenter.MUTE";
    public final static String LOCAL_PLAYER_VLC_EVENT               = "event";
    public final static String LOCAL_PLAYER_VLC_DATA                = "data";
    public final static String LOCAL_PLAYER_PARAM_MESSENGER         = "MESSENGER";
    public final static String LOCAL_PLAYER_PARAM_VALUE             = "VALUE";
    public final static String LOCAL_PLAYER_PARAM_POSITION          = "POSITION";
    public final static String LOCAL_PLAYER_PARAM_FILE              = "FILE";
    /**
     * The callback codes 1 to 4 must stay distinct, because a receiver can tell the callback kinds
     * apart only by this value.
     */
    public final static int    LOCAL_PLAYER_CALLBACK_STATE          = 1;
    public final static int    LOCAL_PLAYER_CALLBACK_POSITION       = 2;
    public final static int    LOCAL_PLAYER_CALLBACK_DURATION       = 3;
    public final static int    LOCAL_PLAYER_CALLBACK_COMPLETION     = 4;

    // Local playlists
    public final static String LOCAL_PLAYLIST_FILE                  = "LocalPlaylist";

    // Media indexer
    public final static int BROWSE_MAX_FOLDER_SIZE              = 500000;
    public final static int BROWSE_INDEXER_WIDTH                = 22;
    public final static int BROWSE_INDEXER_ITEM_DEFAULT_HEIGHT  = 48;
    public final static int BROWSE_INDEXER_ITEM_MIN_HEIGHT      = 28;
    public final static String BROWSE_INDEXER_BULLET            = "•";
    public final static int BROWSE_INDEXER_ITEMS_THRESHOLD      = 15;
    public final static int BROWSE_INDEXER_SECTIONS_THRESHOLD   = 3;
    public final static int BROWSE_PAGINATION_SIZE              = 150;
    public final static int BROWSE_FIRST_PAGINATION_SIZE        = 20;
    public final static int FIND_MEDIA_FOLDER_REQUEST_SIZE      = 150;

    public final static String LIVRE = "livre";

    // String formats
    public final static String TRACK_NUMBER_SUFFIX          = ". ";
    /**
     * Built from TRACK_NUMBER_SUFFIX, so its value is "-. ". It shares the separator of a numbered
     * entry: "3" plus the suffix gives "3. ".
     */
    public final static String TRACK_NUMBER_UNDEFINED       = "-" + TRACK_NUMBER_SUFFIX;

    // Requests
    public final static String REQUEST_BASE_URL             = "http://localhost:26100/";
    /**
     * These three strings are the URL query-string markers. "?" starts the arguments, "&"
     * separates pairs, and "=" joins a key to its value, as in path?serverId=x&containerId=0.
     */
    public final static String REQUEST_BASE_ARGUMENTS       = "?";
    public final static String REQUEST_BASE_SEPARATOR       = "&";
    public final static String REQUEST_BASE_SET_ARGUMENT    = "=";
    /**
     * Paths have no leading slash because REQUEST_BASE_URL already ends with one, so joining the
     * two gives a single slash.
     */
    public final static String REQUEST_UPNP_STOP            = "upnp/stop";
    public final static String REQUEST_UPNP_RESTART         = "upnp/restart";
    public final static String REQUEST_LIST_SERVERS         = "devices/servers";
    public final static String REQUEST_LIST_RENDERERS       = "devices/renderers";
    public final static String REQUEST_BROWSE              = "server/browse";
    public final static String REQUEST_SEARCH               = "server/search";
    public final static String REQUEST_OPEN_FILE            = "renderer/open";
    public final static String REQUEST_PLAY                 = "renderer/play";
    public final static String REQUEST_PAUSE                = "renderer/pause";
    public final static String REQUEST_STOP                 = "renderer/stop";
    public final static String REQUEST_VOLUME_SET           = "renderer/volume/set";
    public final static String REQUEST_VOLUME_GET           = "renderer/volume/get";
    public final static String REQUEST_MUTE_SET             = "renderer/mute/set";
    public final static String REQUEST_MUTE_GET             = "renderer/mute/get";
    public final static String REQUEST_POSITION_SET         = "renderer/position/set";
    public final static String REQUEST_POSITION_GET         = "renderer/position/get";
    public final static String REQUEST_SHUFFLE_SET          = "renderer/shuffle/set";
    public final static String REQUEST_REPEAT_SET           = "renderer/repeat/set";
    public final static String REQUEST_MEDIAINFO            = "renderer/mediainfo/get";
    public final static String REQUEST_TRANSPORTINFO        = "renderer/transportinfo/get";
    public final static String REQUEST_PLAYLIST_OPEN        = "renderer/playlist/open";
    public final static String REQUEST_PLAYLIST_ADD         = "renderer/playlist/add";
    public final static String REQUEST_PLAYLIST_CLEAR       = "renderer/playlist/clear";
    public final static String REQUEST_PLAYLIST_REMOVE      = "renderer/playlist/remove";
    /**
     * The constant is named for moving, but the path it carries is
     * renderer/playlist/exchangeObject.
     */
    public final static String REQUEST_PLAYLIST_MOVE        = "renderer/playlist/exchangeObject";
    public final static String REQUEST_PLAYLIST_NEXT        = "renderer/playlist/next";
    public final static String REQUEST_PLAYLIST_PREVIOUS    = "renderer/playlist/prev";
    public final static String REQUEST_TOGGLE_PAUSE         = "renderer/togglepause";

    // Request keys
    public final static String REQUEST_ARGUMENT_INDEX               = "index";
    public final static String REQUEST_ARGUMENT_WITH_INDEX          = "withIndex";
    public final static String REQUEST_ARGUMENT_RENDERER_ID         = "rendererId";
    public final static String REQUEST_ARGUMENT_SERVER_ID           = "serverId";
    public final static String REQUEST_ARGUMENT_CONTAINER_ID        = "containerId";
    public final static String REQUEST_ARGUMENT_MEDIA_OBJECT_ID     = "mediaObjectId";
    public final static String REQUEST_ARGUMENT_SORT_CRITERIA       = "sortCriteria";
    public final static String REQUEST_ARGUMENT_VALUE               = "value";
    public final static String REQUEST_ARGUMENT_TYPE                = "type";
    public final static String REQUEST_ARGUMENT_REQUESTED_COUNT     = "requestedCount";
    public final static String REQUEST_ARGUMENT_START_INDEX         = "startIndex";
    public final static String REQUEST_ARGUMENT_AT_INDEX            = "atIndex";
    public final static String REQUEST_ARGUMENT_CLEAR_PLAYLIST      = "clearPlaylist";

    // Request definitions
    public final static int ADD_TO_PLAYLIST_ITEMS_MAX       = 500;

    /**
     * DeviceObserver treats a reply as successful only when its RESPONSE_RESULT field equals this
     * exact string, compared with equals, so case matters.
     */
    public final static String RESPONSE_FAILURE             = "FAILURE";
    public final static String RESPONSE_SUCCESS             = "SUCCESS";
    public final static String RESPONSE_RESULT              = "result";
    public final static String RESPONSE_TOTAL_MATCHES       = "totalMatches";

    // Requests values
    public final static String REQUEST_ROOT_FOLDER_ID       = "0";
}
