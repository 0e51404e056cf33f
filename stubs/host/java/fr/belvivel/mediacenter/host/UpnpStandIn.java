/*
 * Stand-in for the native UPnP stack behind NativeLibs: the JSON API that RequestManager calls on
 * http://localhost:26100/ (see shared/STANDIN-API.md), served from state kept here, with no network
 * of its own. Its media servers are folders of this machine (system property mediacenter.folders,
 * separated by ':', one server a folder) plus the phone's own server (DmsProcess); its remote
 * renderers are named by mediacenter.renderers (comma-separated, default "Living Room"), keep their
 * state in memory and play nothing. Every file is served back under /file/<absolute path>.
 */
package fr.belvivel.mediacenter.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;

import fr.belvivel.mediacenter.Consts;
import fr.belvivel.mediacenter.dms.DmsThumbMaker;

/**
 * Each request is answered from state built on demand: the servers are rebuilt from the properties
 * on every call, and the renderers are made once until reset. Renderer commands only change
 * numbers, so nothing plays and no position advances, unlike a real UPnP renderer.
 */
public class UpnpStandIn {

	private static final String BASE = "http://127.0.0.1:26100/";
	private static final String[] CATEGORIES = { "audio", "video", "photo" };
	private static final String[] CLASSES = { "object.item.audioItem.musicTrack", "object.item.videoItem",
			"object.item.imageItem.photo" };
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		String[] types = ("mp3 audio/mpeg wav audio/wav ogg audio/ogg flac audio/flac m4a audio/mp4 aac audio/aac "
				+ "wma audio/x-ms-wma mp4 video/mp4 mkv video/x-matroska avi video/x-msvideo mov video/quicktime "
				+ "webm video/webm jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp").split(" ");
		for (int i = 0; i < types.length; i += 2)
			TYPES.put(types[i], types[i + 1]);
	}
	/** "07 Title" or "07 - Title": the track number and the title. */
	private static final Pattern TRACK = Pattern.compile("(\\d{1,3})\\s*-?\\s+(.+)");

	private static final String SERVER_KEY = "mediacenter.standin.server";
	private static HttpServer server;
	private static ExecutorService executor;
	private static Server ownServer;
	private static List<Renderer> renderers;
	private static final Set<String> thumbsTried = new HashSet<String>();

	/**
	 * Starts the HTTP server on 127.0.0.1:26100 unless it runs. One started by an earlier
	 * Robolectric sandbox of this JVM (another copy of this class) is stopped first; it is found
	 * among the system properties, which all sandboxes share.
	 */
	public static synchronized void start() {
		if (server != null)
			return;
		Object earlier = System.getProperties().remove(SERVER_KEY);
		if (earlier != null)
			((HttpServer) earlier).stop(0);
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 26100), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.getProperties().put(SERVER_KEY, server);
		executor = Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "UpnpStandIn");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", UpnpStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			System.getProperties().remove(SERVER_KEY);
			executor.shutdown();
			server = null;
		}
	}

	/**
	 * Stops the server and forgets the phone's own server and the renderers' state.
	 */
	public static synchronized void reset() {
		stop();
		ownServer = null;
		renderers = null;
		thumbsTried.clear();
	}

	static synchronized void addOwnServer(String sharedPath, String workingPath, String iconsPath, String friendlyName) {
		File icon = new File(iconsPath, "dms-120.png");
		ownServer = new Server(new File(sharedPath), sharedPath, friendlyName,
				icon.isFile() ? url(icon) : "", new File(workingPath, "thumbs"));
	}

	static synchronized void removeOwnServer() {
		ownServer = null;
	}

	// HTTP

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().substring(1);
		if (path.startsWith("file/")) {
			File file = new File(decode(path.substring(4)));
			if (file.isFile()) {
				String type = TYPES.get(extension(file.getName()));
				exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
			return;
		}
		Map<String, String> args = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String arg : (query == null ? "" : query).split("&")) {
			int equals = arg.indexOf('=');
			if (equals > 0)
				args.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject();
		String reply;
		synchronized (UpnpStandIn.class) {
			try {
				reply = answer(path, args, body, answer) ? answer.put("result", "SUCCESS").toString() : null;
			} catch (Exception e) {
				reply = "{\"result\":\"FAILURE\"}";
			}
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// Non-ASCII characters are escaped, so the reply reads the same in any charset.
		StringBuilder text = new StringBuilder();
		for (char c : reply.toCharArray())
			text.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		byte[] bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Fills answer for one call; false for a path that is not served. A failure throws.
	 */
	private static boolean answer(String path, Map<String, String> args, String body, JSONObject answer) throws Exception {
		if (path.equals("devices/servers")) {
			JSONArray devices = new JSONArray();
			for (Server server : servers())
				devices.put(new JSONObject().put("uuid", server.uuid).put("friendlyName", server.name).put("iconUrl", server.iconUrl));
			answer.put("devices", devices);
		} else if (path.equals("devices/renderers")) {
			JSONArray devices = new JSONArray();
			for (Renderer renderer : renderers())
				devices.put(renderer.json());
			answer.put("devices", devices);
		} else if (path.equals("server/browse")) {
			server(args).browse(args, answer);
		} else if (path.startsWith("renderer/")) {
			Renderer renderer = renderer(args.get("rendererId"));
			String value = args.get("value");
			switch (path) {
			case "renderer/open":
				server(args);
				JSONObject item = new JSONArray(body).getJSONObject(0);
				List<String> playlist = renderer.playlists.get(category(item));
				if ("true".equals(args.get("clearPlaylist")))
					playlist.clear();
				playlist.add(item.toString());
				renderer.open(category(item), playlist.size() - 1);
				break;
			case "renderer/playlist/add":
				server(args);
				JSONArray items = new JSONArray(body);
				for (int pass = 0; pass < 2; pass++) {
					for (int i = 0; i < items.length(); i++) {
						int category = category(items.getJSONObject(i));
						if (category < 0)
							continue;
						if (pass == 1)
							renderer.playlists.get(category).add(items.getJSONObject(i).toString());
						else if ("true".equals(args.get("clearPlaylist")))
							renderer.playlists.get(category).clear();
					}
				}
				break;
			case "renderer/playlist/open":
				renderer.open(Integer.parseInt(args.get("type")), Integer.parseInt(args.get("index")));
				break;
			case "renderer/playlist/remove": {
				int type = Integer.parseInt(args.get("type")), index = Integer.parseInt(args.get("index"));
				List<String> list = renderer.playlists.get(type);
				list.remove(index);
				if (index < renderer.index[type])
					renderer.index[type]--;
				renderer.index[type] = Math.max(0, Math.min(renderer.index[type], list.size() - 1));
				if (list.isEmpty() && renderer.playingCategory == type)
					renderer.state = 0;
				break;
			}
			case "renderer/playlist/clear": {
				int type = Integer.parseInt(args.get("type"));
				renderer.playlists.get(type).clear();
				renderer.index[type] = 0;
				renderer.state = 0;
				break;
			}
			case "renderer/playlist/exchangeObject": {
				// As Model.fakeMoveInCurrentPlaylist: the entry moves and the playing index follows.
				int type = Integer.parseInt(args.get("type"));
				int at = Integer.parseInt(args.get("atIndex")), with = Integer.parseInt(args.get("withIndex"));
				List<String> list = renderer.playlists.get(type);
				list.get(with);
				list.add(with, list.remove(at));
				int current = renderer.index[type];
				if (at == current)
					renderer.index[type] = with;
				else if (at < current && current <= with)
					renderer.index[type]--;
				else if (with <= current && current < at)
					renderer.index[type]++;
				break;
			}
			case "renderer/playlist/next":
			case "renderer/playlist/prev": {
				int type = renderer.playingCategory;
				int index = renderer.index[type] + (path.endsWith("next") ? 1 : -1);
				int size = renderer.playlists.get(type).size();
				renderer.open(type, renderer.repeat == 1 ? (index + size) % size : index);
				break;
			}
			// Play only sets state to 1; nothing advances position afterwards. A playing entry
			// therefore never ends or moves on to the next one by itself here, unlike on a real
			// UPnP renderer, where the position grows while it plays.
			case "renderer/play":
				renderer.state = 1;
				break;
			case "renderer/pause":
				renderer.state = 2;
				break;
			case "renderer/stop":
				renderer.state = 0;
				renderer.position = 0;
				break;
			case "renderer/position/set":
				renderer.position = Integer.parseInt(value);
				break;
			case "renderer/volume/set":
				renderer.volume = Integer.parseInt(value);
				break;
			case "renderer/mute/set":
				renderer.mute = "true".equals(value) ? 1 : 0;
				break;
			case "renderer/repeat/set":
				renderer.repeat = Integer.parseInt(value);
				break;
			case "renderer/shuffle/set":
				renderer.shuffle = Integer.parseInt(value);
				break;
			default:
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	// STATE

	private static List<Server> servers() {
		List<Server> servers = new ArrayList<Server>();
		for (String folder : System.getProperty("mediacenter.folders", "").split(File.pathSeparator)) {
			File root = new File(folder).getAbsoluteFile();
			// A music folder given itself (~/Music) is the one container of its server's root, as
			// a media server shows it.
			if (!folder.isEmpty() && root.isDirectory()
					&& Arrays.asList(Consts.AUDIO_WORDS).contains(root.getName().toLowerCase()))
				servers.add(new Server(root.getParentFile(), root.getPath(), root.getName(), "", null, root));
			else if (!folder.isEmpty() && root.isDirectory())
				servers.add(new Server(root, root.getPath(), root.getName(), "", null));
		}
		if (ownServer != null)
			servers.add(ownServer);
		return servers;
	}

	private static Server server(Map<String, String> args) {
		for (Server server : servers())
			if (server.uuid.equals(args.get("serverId")))
				return server;
		throw new IllegalArgumentException("unknown server");
	}

	private static List<Renderer> renderers() {
		if (renderers == null) {
			renderers = new ArrayList<Renderer>();
			for (String name : System.getProperty("mediacenter.renderers", "Living Room").split(","))
				if (!name.trim().isEmpty())
					renderers.add(new Renderer(name.trim()));
		}
		return renderers;
	}

	private static Renderer renderer(String uuid) {
		for (Renderer renderer : renderers())
			if (renderer.uuid.equals(uuid))
				return renderer;
		throw new IllegalArgumentException("unknown renderer");
	}

	/**
	 * The playlist category (a MediaType ordinal) of an item, from its class; -1 for other items.
	 */
	private static int category(JSONObject item) {
		return Arrays.asList(CLASSES).indexOf(item.optString("class"));
	}

	/**
	 * A remote renderer: its playlists and playing state, changed by each command.
	 */
	private static class Renderer {
		final String name;
		final String uuid;
		final List<List<String>> playlists = new ArrayList<List<String>>();
		final int[] index = new int[3];
		int state, position, volume = 50, mute, repeat, shuffle;
		int playingCategory = 4;

		Renderer(String name) {
			this.name = name;
			uuid = UUID.nameUUIDFromBytes(("renderer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
			for (int i = 0; i < 3; i++)
				playlists.add(new ArrayList<String>());
		}

		/**
		 * Plays entry index of playlist type; a bad index throws.
		 */
		void open(int type, int index) {
			playlists.get(type).get(index);
			this.index[type] = index;
			playingCategory = type;
			state = 1;
			position = 0;
		}

		JSONObject json() throws Exception {
			int duration = 0;
			if (playingCategory < 3 && index[playingCategory] < playlists.get(playingCategory).size()) {
				JSONArray resources = new JSONObject(playlists.get(playingCategory).get(index[playingCategory])).optJSONArray("resources");
				if (resources != null && resources.length() > 0)
					duration = resources.getJSONObject(0).optInt("duration");
			}
			JSONObject json = new JSONObject().put("uuid", uuid).put("friendlyName", name).put("iconUrl", "")
					.put("state", state).put("position", position).put("duration", duration).put("volume", volume)
					.put("mute", mute).put("repeat", repeat).put("shuffle", shuffle).put("playingCategory", playingCategory);
			for (int i = 0; i < 3; i++)
				json.put(CATEGORIES[i] + "Playlist", new JSONArray(playlists.get(i))).put(CATEGORIES[i] + "PlaylistIndex", index[i]);
			return json;
		}
	}

	/**
	 * A media server: a folder whose sub-folders are containers and whose media files are items.
	 * Ids are paths relative to the folder, each name URL-encoded, so that they travel unencoded.
	 */
	private static class Server {
		final File root;
		final String uuid;
		final String name;
		final String iconUrl;
		/** Where the phone's own server writes its thumbnails; null for the others. */
		final File thumbs;
		/** The one folder that the root shows, or null when it shows all of its folder. */
		final File only;

		Server(File root, String key, String name, String iconUrl, File thumbs) {
			this(root, key, name, iconUrl, thumbs, null);
		}

		Server(File root, String key, String name, String iconUrl, File thumbs, File only) {
			this.only = only;
			this.root = root;
			this.uuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
			this.name = name;
			this.iconUrl = iconUrl;
			this.thumbs = thumbs;
		}

		void browse(Map<String, String> args, JSONObject answer) throws Exception {
			String containerId = args.get("containerId");
			File folder = "0".equals(containerId) ? root : new File(root, decode(containerId));
			if (!folder.isDirectory())
				throw new IllegalArgumentException("unknown container");
			List<File> children = new ArrayList<File>();
			for (File child : folder.listFiles())
				if (!child.isHidden() && (child.isDirectory() || TYPES.containsKey(extension(child.getName())))
						&& (only == null || folder != root || child.equals(only)))
					children.add(child);
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.SECONDARY);
			Comparator<File> order = Comparator.comparing(UpnpStandIn::title, collator);
			if ("+upnp:originalTrackNumber".equals(args.get("sortCriteria")))
				order = Comparator.comparingInt(UpnpStandIn::trackNumber).thenComparing(order);
			children.sort(order);
			int start = Integer.parseInt(args.get("startIndex"));
			int count = Integer.parseInt(args.get("requestedCount"));
			int end = count == 0 ? children.size() : Math.min(children.size(), start + count);
			JSONArray items = new JSONArray();
			for (int i = start; i < end; i++)
				items.put(item(children.get(i), containerId));
			answer.put("totalMatches", children.size()).put("items", items);
		}

		private JSONObject item(File file, String parentId) throws Exception {
			String id = ("0".equals(parentId) ? "" : parentId + "/") + encode(file.getName());
			String type = TYPES.get(extension(file.getName()));
			String itemClass;
			String artist = "", album = "", art = "";
			JSONArray resources = new JSONArray();
			if (file.isDirectory()) {
				itemClass = "object.container";
				art = cover(file);
				for (File child : file.listFiles())
					if (String.valueOf(TYPES.get(extension(child.getName()))).startsWith("audio/")) {
						itemClass = "object.container.album.musicAlbum";
						album = file.getName();
						artist = file.getParentFile().getName();
						break;
					}
			} else {
				int category = type.startsWith("audio/") ? 0 : type.startsWith("video/") ? 1 : 2;
				itemClass = CLASSES[category];
				int duration = 0;
				if (category == 0) {
					album = file.getParentFile().getName();
					File artistFolder = file.getParentFile().getParentFile();
					artist = artistFolder == null ? "" : artistFolder.getName();
					art = cover(file.getParentFile());
					if (art.isEmpty())
						art = thumb(file);
					if (file.getName().toLowerCase().endsWith(".wav")) {
						try {
							AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
							duration = Math.max(0, Math.round(format.getFrameLength() / format.getFormat().getFrameRate()));
						} catch (Exception e) {
						}
					}
				}
				resources.put(new JSONObject().put("uri", url(file)).put("duration", duration));
			}
			return new JSONObject().put("id", id).put("parentId", parentId).put("title", title(file))
					.put("class", itemClass).put("artist", artist).put("album", album)
					.put("trackNumber", trackNumber(file)).put("albumArtUri", art).put("serverId", uuid)
					.put("resources", resources);
		}

		/**
		 * The phone's own server makes a thumbnail of an audio file's embedded art once, as the
		 * native server does; without one there is no art.
		 */
		private String thumb(File audio) {
			if (thumbs == null)
				return "";
			File thumb = new File(thumbs, UUID.nameUUIDFromBytes(audio.getPath().getBytes(StandardCharsets.UTF_8)) + ".jpg");
			if (!thumb.exists() && thumbsTried.add(thumb.getPath())) {
				try {
					thumbs.mkdirs();
					DmsThumbMaker.musicToThumb(160, 160, audio.getPath(), thumb.getPath());
				} catch (Throwable e) {
				}
			}
			return thumb.isFile() ? url(thumb) : "";
		}
	}

	// FILES AND NAMES

	/**
	 * The URL of a folder's cover: cover.jpg, folder.jpg or else its first *.jpg; "" for none.
	 */
	private static String cover(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
		if (files == null || files.length == 0)
			return "";
		Arrays.sort(files);
		for (File file : files)
			if (file.getName().equalsIgnoreCase("cover.jpg") || file.getName().equalsIgnoreCase("folder.jpg"))
				return url(file);
		return url(files[0]);
	}

	private static String title(File file) {
		String name = file.getName();
		if (file.isDirectory())
			return name;
		name = name.substring(0, name.lastIndexOf('.'));
		Matcher matcher = TRACK.matcher(name);
		return matcher.matches() && isAudio(file) ? matcher.group(2) : name;
	}

	private static int trackNumber(File file) {
		String name = file.getName();
		Matcher matcher = TRACK.matcher(name.substring(0, Math.max(0, name.lastIndexOf('.'))));
		return matcher.matches() && isAudio(file) ? Integer.parseInt(matcher.group(1)) : 0;
	}

	private static boolean isAudio(File file) {
		return !file.isDirectory() && String.valueOf(TYPES.get(extension(file.getName()))).startsWith("audio/");
	}

	private static String extension(String name) {
		return name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	private static String url(File file) {
		StringBuilder url = new StringBuilder(BASE + "file");
		for (String name : file.getAbsolutePath().substring(1).split("/"))
			url.append('/').append(encode(name));
		return url.toString();
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
