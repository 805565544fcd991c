/*
 * Runs BuildCustomArchiveGetTask against a listing of the custom repository and checks which
 * listed files it downloads and where they land. The listing holds a folder entry, a file two
 * levels deep, a top-level file, and a '/dist/..' entry beside dist/app.apk; every download
 * answers the same body. The first two tests go through the agent runner, while the third calls
 * execute directly to see the thrown errors.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.task.exception.AtomErrorException;
import com.tencent.bk.devops.atom.task.exception.TaskExecuteException;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bk.devops.atom.task.pojo.ErrorType;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildCustomArchiveGetTaskTest extends AtomTestSupport {

    @TempDir
    Path workspace;

    @BeforeEach
    void repository() {
        // One listing serves every path under the build API, so each search gets all five entries
        // and only matching decides what is fetched.
        routes("/artifactory/custom/api/build/", json("{\"files\":[{\"uri\":\"/dist/app.apk\",\"folder\":false,\"size\":1},"
                        + "{\"uri\":\"/dist\",\"folder\":true,\"size\":0},{\"uri\":\"/docs/a/guide.md\",\"folder\":false,\"size\":1},"
                        + "{\"uri\":\"/top.txt\",\"folder\":false,\"size\":1},{\"uri\":\"/dist/..\",\"folder\":false,\"size\":1}]}"),
                "/artifactory/custom/download/build/", new MockResponse().setBody("bytes"));
    }

    @Test
    void downloadsTheMatchedFilesFlatIntoDestPath() throws Exception {
        // Two globs separated by a comma; the space after the comma must be trimmed.
        AtomResult result = run(BuildCustomArchiveGetTask.class, input("bkWorkspace", workspace.toString(),
                "srcPaths", "dist/*.apk, docs/*/*.md", "destPath", "out"));

        assertEquals(Status.success, result.getStatus());
        // Files land flat: only the file name is kept, so docs/a/guide.md becomes out/guide.md.
        assertEquals("bytes", Files.readString(workspace.resolve("out/app.apk")));
        assertEquals("bytes", Files.readString(workspace.resolve("out/guide.md")));
        // The listing is requested as project demo.
        assertEquals("demo", requests("/artifactory/custom/api/build/").get(0).getHeader("X-DEVOPS-PROJECT-ID"));
        List<RecordedRequest> downloads = requests("/artifactory/custom/download/build/");
        // The download path is the prefix plus the listed uri, which already starts with '/',
        // hence the double slash.
        assertEquals("/artifactory/custom/download/build//dist/app.apk", downloads.get(0).getPath());
        assertEquals("/artifactory/custom/download/build//docs/a/guide.md", downloads.get(1).getPath());
        assertEquals(2, downloads.size());
    }

    @Test
    void globsMatchWholeUrisAndWithoutDestPathFilesLandInTheWorkspace() throws Exception {
        // No destPath is given, so files go to the workspace root.
        AtomResult result = run(BuildCustomArchiveGetTask.class, input("bkWorkspace", workspace.toString(), "srcPaths", "*.txt"));

        assertEquals(Status.success, result.getStatus());
        assertEquals("bytes", Files.readString(workspace.resolve("top.txt")));
        // *.txt is matched against the whole uri, so only /top.txt is downloaded.
        assertEquals(1, requests("/artifactory/custom/download/build/").size());
    }

    @Test
    void aNameOutsideDestPathIsSkippedAndNothingFoundOrNoPathsAreUserErrors() {
        BuildCustomArchiveGetTask task = new BuildCustomArchiveGetTask();
        // dist/.* matches only /dist/..; that name would resolve outside out, so it is skipped and
        // zero files remain.
        AtomErrorException nothing = assertThrows(AtomErrorException.class, () -> task.execute(context("dist/.*", "out")));
        assertEquals(2100004, nothing.getErrorCode());
        assertEquals(ErrorType.USER.getNum(), nothing.getErrorType());
        assertEquals("0 file found in path: dist/.*", nothing.getMessage());
        // Nothing was written, so out was never created.
        assertFalse(Files.exists(workspace.resolve("out")));

        // A blank srcPaths throws TaskExecuteException, whose errorType is the enum itself rather
        // than its number.
        TaskExecuteException noPaths = assertThrows(TaskExecuteException.class, () -> task.execute(context(" ", null)));
        assertEquals(2199002, noPaths.getErrorCode());
        assertEquals(ErrorType.USER, noPaths.getErrorType());
    }

    private AtomContext<AtomParam> context(String srcPaths, String destPath) {
        // Round-trips the map through JSON so that AtomParam's fields are filled in from the map's
        // keys.
        AtomParam param = JsonUtil.fromJson(JsonUtil.toJson(input("bkWorkspace", workspace.toString(),
                "srcPaths", srcPaths, "destPath", destPath)), AtomParam.class);
        return new AtomContext<>(param);
    }
}
