/*
 * Runs JfrogArchiveApiImpl and BkrepoArchiveApiImpl against one MockWebServer that answers by
 * path. Each test sets the search answer and node page answer before a call. Storage lookups
 * return credentials pointing back at the server, and any other path returns a body naming that
 * path. The server answers every request, so tests take the recorded requests in order, discarding
 * the ones they do not check. param supplies the project, pipeline, build and start user from
 * which the repository paths are built.
 */
package com.tencent.bk.devops.atom.task.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tencent.bk.devops.atom.task.exception.ClientException;
import com.tencent.bk.devops.atom.task.pojo.FileData;
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two storages InnerJobAtom downloads from: how each asks for files, matches and names them.
 */
class ArchiveApiTest {

    /**
     * Both HOST and the server's start use the test.port property (default 18765), so every URL
     * built from HOST reaches the server.
     */
    private static final String HOST = "http://127.0.0.1:" + Integer.getInteger("test.port", 18765);

    @TempDir
    Path workspace;
    MockWebServer server;
    String searchAnswer;
    String pageAnswer;

    /**
     * param is built by a JSON round trip, so only these four fields are set.
     */
    private final InnerJobParam param = JsonUtil.fromJson(JsonUtil.toJson(Map.of("projectName", "demo",
            "pipelineId", "p-demo", "pipelineBuildId", "b-demo", "pipelineStartUserName", "alice")), InnerJobParam.class);

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/artifactory/search/")) {
                    return new MockResponse().setBody(searchAnswer);
                } else if (path.startsWith("/ms/artifactory/api/service/artifact/storage")) {
                    return new MockResponse().setBody("{\"status\":0,\"data\":{\"libraryHost\":\"" + HOST
                            + "\",\"dockerHost\":\"\",\"username\":\"u\",\"password\":\"p\"}}");
                } else if (path.startsWith("/repository/")) {
                    // A null pageAnswer answers 500, so a test can force a failed node listing.
                    return pageAnswer == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(pageAnswer);
                }
                // Because the body names its path, a saved file shows which URL was downloaded.
                return new MockResponse().setBody("content of " + path);
            }
        });
        server.start(Integer.getInteger("test.port", 18765));
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void jfrogSearchesTheGlobsFolderAndDownloadsByProjectPath() throws Exception {
        JfrogArchiveApiImpl api = new JfrogArchiveApiImpl(HOST);
        searchAnswer = "{\"results\":[{\"path\":\"bk-custom/demo/dist\",\"name\":\"app.apk\"}]}";
        // For the custom repository the search looks in bk-custom/demo/dist for names matching
        // *.apk.
        FileData custom = api.downloadFiles("dist/*.apk", true, 0, workspace.toFile(), param);

        String search = server.takeRequest().getBody().readUtf8();
        assertTrue(search.contains("\"path\":{\"$eq\":\"bk-custom/demo/dist\"}"), search);
        assertTrue(search.contains("\"name\":{\"$match\":\"*.apk\"}"), search);
        // The download path drops the bk-custom prefix and adds custom/download/service.
        assertEquals("/artifactory/custom/download/service/demo/dist/app.apk", server.takeRequest().getPath());
        assertEquals(1, custom.getFileCount());
        assertEquals("content of /artifactory/custom/download/service/demo/dist/app.apk",
                Files.readString(new File(workspace.toFile(), "app.apk").toPath()));

        // For the pipeline archive the folder lies under the pipeline and build ids. A glob ending
        // in / matches every name with *.
        searchAnswer = "{\"results\":[{\"path\":\"bk-archive/demo/p-demo/b-demo/dir\",\"name\":\"a.tar\"}]}";
        api.downloadFiles("dir/", false, 0, workspace.toFile(), param);
        search = server.takeRequest().getBody().readUtf8();
        assertTrue(search.contains("\"path\":{\"$eq\":\"bk-archive/demo/p-demo/b-demo/dir\"}"), search);
        assertTrue(search.contains("\"name\":{\"$match\":\"*\"}"), search);
        assertEquals("/artifactory/archive/download/service/demo/p-demo/b-demo/dir/a.tar", server.takeRequest().getPath());

        searchAnswer = "{\"results\":[{\"path\":\"bk-custom/demo\",\"name\":\"..\"}]}";
        // The search is sent first; a result named .. then makes the call throw.
        assertThrows(IllegalArgumentException.class, () -> api.downloadFiles("..", true, 0, workspace.toFile(), param));

        // Discards the search request that the rejected call sent.
        server.takeRequest();
        searchAnswer = "{\"results\":[]}";
        api.downloadFiles("dist/say\"hi\"*.txt", true, 0, workspace.toFile(), param);
        search = server.takeRequest().getBody().readUtf8();
        // Quotes in the glob are escaped with backslashes inside the JSON query.
        assertTrue(search.contains("\"name\":{\"$match\":\"say\\\"hi\\\"*.txt\"}"), search);
        // The count is taken so the next call can be shown to send nothing: a glob starting with
        // ../ is rejected before any search.
        int requests = server.getRequestCount();
        assertThrows(IllegalArgumentException.class,
                () -> api.downloadFiles("../other/lib/*.jar", true, 0, workspace.toFile(), param));
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    void bkrepoMatchesTheGlobWithinOneFolderLevel() throws Exception {
        pageAnswer = "{\"code\":0,\"data\":{\"records\":[{\"fullPath\":\"/dist/app.apk\",\"size\":1,\"folder\":false},"
                + "{\"fullPath\":\"/dist/sub/x.apk\",\"size\":1,\"folder\":false},"
                + "{\"fullPath\":\"/dist/app.apk.md5\",\"size\":1,\"folder\":false}]}}";
        FileData custom = new BkrepoArchiveApiImpl().downloadFiles("dist/*.apk", true, 0, workspace.toFile(), param);

        // Skips the storage lookup that precedes each listing.
        server.takeRequest();
        RecordedRequest page = server.takeRequest();
        // The custom listing asks for the glob's encoded folder, one level deep (deep=false),
        // first page of 1000.
        assertEquals("/repository/api/node/page/demo/custom/%2Fdist%2F?includeFolder=false&deep=false&pageNumber=0&pageSize=1000",
                page.getPath());
        // Basic auth uses the storage credentials, and X-BKREPO-UID carries the start user.
        assertEquals(Credentials.basic("u", "p"), page.getHeader("Authorization"));
        assertEquals("alice", page.getHeader("X-BKREPO-UID"));
        assertEquals("/generic/demo/custom/%2Fdist%2Fapp.apk", server.takeRequest().getPath());
        // Of the three records only app.apk matches. sub/x.apk sits one level deeper, and the .md5
        // has another suffix.
        assertEquals(1, custom.getFileCount());

        pageAnswer = "{\"code\":0,\"data\":{\"records\":[{\"fullPath\":\"/p-demo/b-demo/a.tar\",\"size\":1,\"folder\":false},"
                + "{\"fullPath\":\"/p-demo/b-demo/sub/b.tar\",\"size\":1,\"folder\":false}]}}";
        FileData pipeline = new BkrepoArchiveApiImpl().downloadFiles("*.tar", false, 0, workspace.toFile(), param);
        server.takeRequest();
        // The pipeline listing walks the whole build folder (deep=true). Even so, *.tar matches
        // only a.tar directly in it.
        assertEquals("/repository/api/node/page/demo/pipeline/p-demo/b-demo?includeFolder=false&deep=true&pageNumber=0&pageSize=1000",
                server.takeRequest().getPath());
        assertEquals("/generic/demo/pipeline/p-demo/b-demo/a.tar", server.takeRequest().getPath());
        assertEquals(1, pipeline.getFileCount());
        new BkrepoArchiveApiImpl().downloadFiles("sub/*.tar", false, 0, workspace.toFile(), param);
        server.takeRequest();
        server.takeRequest();
        assertEquals("/generic/demo/pipeline/p-demo/b-demo/sub/b.tar", server.takeRequest().getPath());

        pageAnswer = null;
        // The 500 on the listing surfaces as a ClientException.
        assertThrows(ClientException.class,
                () -> new BkrepoArchiveApiImpl().downloadFiles("dist/*.apk", true, 0, workspace.toFile(), param));
    }
}
