package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import songmetadata.SongMetadataSource;

/** Song metadata through the running program, with the uSongManage stand-in on loopback. */
class SongMetadataTest {

    @Test
    void refreshSavesTheLibraryAndFollowsNewRevisions() throws Exception {
        Path home = TestServer.tempHome();
        Path file = Files.copy(Path.of("stubs/songmetadata/example-metadata.json"), home.resolve("library.json"));
        String id = UUID.randomUUID().toString();
        try (var source = new SongMetadataSource(file, UUID.fromString(id), "Stage", 0, Duration.ofMillis(200));
             var server = TestServer.start();
             var client = HttpClient.newHttpClient()) {
            JSONArray sources = new JSONArray(TestServer.poll(15, () -> server.send("GET", "/api/app/song-metadata/sources", null).body(),
                    body -> body.contains(id)));
            JSONObject listed = IntStream.range(0, sources.length()).mapToObj(sources::getJSONObject)
                    .filter(entry -> entry.getString("id").equals(id)).findFirst().orElseThrow();
            assertEquals("127.0.0.1", listed.getString("address"));
            assertEquals("Stage", listed.getString("name"));
            assertFalse(server.get("/api/app/song-metadata/status").getBoolean("sourceOnline"));

            JSONObject request = new JSONObject().put("sourceId", id);
            assertEquals(503, server.post("/api/app/song-metadata/refresh",
                    new JSONObject().put("sourceId", UUID.randomUUID().toString())).statusCode());
            HttpResponse<String> refreshed = server.post("/api/app/song-metadata/refresh", request);
            assertEquals(200, refreshed.statusCode(), refreshed.body());
            JSONObject library = new JSONObject(refreshed.body());
            assertEquals(2, library.getJSONArray("songs").length());
            Path saved = home.resolve(".uremotemanage/song-metadata.json");
            assertEquals(library.getString("updatedAt"),
                    new JSONObject(Files.readString(saved)).getString("updatedAt"));
            JSONObject status = server.get("/api/app/song-metadata/status");
            assertTrue(status.getBoolean("sourceOnline"));
            assertEquals("Stage", status.getString("sourceName"));

            for (String image : new String[] {"icon/click", "setlist-logo/main"}) {
                HttpResponse<byte[]> png = client.send(HttpRequest.newBuilder(URI.create(
                        "http://127.0.0.1:" + server.httpPort + "/api/app/song-metadata/" + image)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                assertEquals(200, png.statusCode());
                assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png.body(), 4));
            }
            assertEquals(404, server.send("GET", "/api/app/song-metadata/icon/none", null).statusCode());

            HttpResponse<String> preferences = server.post("/api/app/song-metadata/preferences",
                    new JSONObject("{\"display\":{\"bpm\":\"icon\"},\"order\":[\"bpm\",\"key\"]}"));
            assertEquals(1, new JSONObject(preferences.body()).getInt("revision"));
            assertEquals(400, server.post("/api/app/song-metadata/preferences",
                    new JSONObject("{\"order\":[\"bpm\",\"bpm\"]}")).statusCode());
            assertEquals("icon", new JSONObject(Files.readString(home.resolve(".uremotemanage/song-metadata-view.json")))
                    .getJSONObject("display").getString("bpm"));

            Files.writeString(file, Files.readString(file).replace("\"Ballad\"", "\"Finale\""));
            TestServer.poll(15, () -> server.send("GET", "/api/app/song-metadata", null).body(), body -> body.contains("\"Finale\""));
            assertTrue(Files.readString(saved).contains("\"Finale\""));
        }
    }
}
