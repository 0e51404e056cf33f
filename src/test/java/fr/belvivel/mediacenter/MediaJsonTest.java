/*
 * Builds MediaFile and UPnPRenderer objects from hand-made JSON and checks what each reads. For an
 * item that is the media type from the UPnP class, the id, the URLs and the metadata; for a
 * renderer it is the state, volume and playlists. Each test also builds one object from JSON that
 * lacks the keys and checks the empty defaults.
 */
package fr.belvivel.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app reads from the JSON of a media item and of a renderer, from a server or renderer
 * that sends other values or leaves keys out than the stand-in does.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJsonTest {

	@Test
	public void mediaFileReadsItsItemAndDefaultsMissingKeys() throws Exception {
		// The space in the id comes back as %20 from getId, and the icon URL is iconUri here, with
		// albumArtUri left empty.
		MediaFile track = new MediaFile(new JSONObject().put("id", "Music/My Song").put("title", "Song")
				.put("class", "object.item.audioItem.musicTrack").put("artist", "Abba").put("album", "")
				.put("albumArtUri", "").put("iconUri", "http://h/icon.png")
				.put("resources", new JSONArray().put(new JSONObject().put("uri", "http://h/song.wav").put("duration", 185))));
		assertEquals(MediaType.Audio, track.type());
		assertEquals("Music/My%20Song", track.getId());
		assertEquals("http://h/song.wav", track.mediaUrl());
		assertEquals("http://h/icon.png", track.getIconUrl());
		// Metadata is artist, album and duration: the empty album stays empty, and 185 seconds
		// shows as 3:05, that is 3 × 60 + 5.
		assertEquals(Arrays.asList("Abba", "", "3:05"), track.getMetadata());

		MediaFile album = new MediaFile(new JSONObject().put("class", "object.container.album.musicAlbum"));
		assertEquals(MediaType.Folder, album.type());
		assertTrue(album.isAlbum() && album.hasActionBtn());
		// A plain storage folder gets no action button, unlike the album.
		assertFalse(new MediaFile(new JSONObject().put("class", "object.container.storageFolder")).hasActionBtn());

		MediaFile bare = new MediaFile(new JSONObject().put("class", "object.item.videoItem"));
		assertEquals(MediaType.Video, bare.type());
		assertNull(bare.resources());
		assertEquals(0, bare.duration());
		assertEquals("", bare.mediaUrl());
		assertEquals("", bare.getIconUrl());
		assertEquals(Arrays.asList("", "", ""), bare.getMetadata());
		assertEquals(MediaType.Other, new MediaFile(new JSONObject()).type());
	}

	@Test
	public void rendererReadsItsStateAndDefaultsMissingKeys() throws Exception {
		// The playlist is a JSON array of strings, each parsed as an item; only One is kept, so
		// Two, after the bad entry, is dropped too.
		JSONArray playlist = new JSONArray().put("{\"title\":\"One\"}").put("not an item").put("{\"title\":\"Two\"}");
		UPnPRenderer renderer = new UPnPRenderer(new JSONObject().put("uuid", "r1").put("state", 2)
				.put("playingCategory", 1).put("volume", 60).put("mute", 1).put("repeat", 1).put("shuffle", 0)
				.put("videoPlaylist", playlist).put("videoPlaylistIndex", 0));
		assertEquals(TransportState.Paused, renderer.getState());
		assertEquals(MediaType.Video, renderer.getPlayingCategory());
		// With mute set, getVolume gives 0 though the JSON says 60; unmuting below brings back 60.
		assertEquals("muted, the volume shows 0", 0, renderer.getVolume());
		assertTrue(renderer.getRepeat());
		assertFalse(renderer.getShuffle());
		assertEquals("the entries before a bad one are kept", 1, renderer.getPlaylist(MediaType.Video).size());
		// A command's value shows until the next poll brings a new renderer.
		renderer.setMute(false);
		assertEquals(60, renderer.getVolume());
		renderer.setVolume(30);
		assertEquals(30, renderer.getVolume());

		UPnPRenderer bare = new UPnPRenderer(new JSONObject());
		assertEquals("", bare.getId());
		assertEquals(TransportState.Error, bare.getState());
		assertEquals(MediaType.Other, bare.getPlayingCategory());
		// Adds the three values so one assertion covers them.
		assertEquals(0, bare.getPosition() + bare.getDuration() + bare.getVolume());
		assertFalse(bare.getMute() || bare.getRepeat() || bare.getShuffle());
		assertTrue(bare.getPlaylist(MediaType.Audio).isEmpty());
		// An empty renderer reports -1 as its playlist index, not 0.
		assertEquals(-1, bare.getPlaylistIndex(MediaType.Audio));
		assertEquals("", bare.getPlaylistHash(MediaType.Audio));
	}
}
