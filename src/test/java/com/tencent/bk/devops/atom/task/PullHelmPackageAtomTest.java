/*
 * Checks PullHelmPackageAtom, which looks up the build's artifact storage and then downloads one
 * chart or provenance file into the workspace. chart builds the input as name-value pairs: even
 * slots hold names and odd slots hold values. Each test queues answers in call order and then
 * checks the two requests, the saved bytes, a refused pull, or the order of input checks.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PullHelmPackageAtomTest extends AtomTestSupport {

    @TempDir
    Path workspace;

    private Object[] chart(String packageName, String password) {
        return new Object[]{"bkWorkspace", workspace.toString(), "projectCode", "demo", "repoName", "charts",
                "packageName", packageName, "username", "helm-user", "password", password};
    }

    @Test
    void pullsTheChartWithTheTaskCredentials() throws Exception {
        byte[] chart = {31, -117, 8, 0, 1, 2, 3};
        // libraryHost sends the pull back to this server. The storage's own credentials differ
        // from the task's, so the test can tell which pair is used.
        server.enqueue(json("{\"status\":0,\"data\":{\"libraryHost\":\"" + HOST + "\",\"dockerHost\":\"\","
                + "\"username\":\"storage\",\"password\":\"storage\"}}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(chart)));

        AtomResult result = run(PullHelmPackageAtom.class, input(chart("web-1.0.0.tgz", "helm-pass")));

        RecordedRequest storage = server.takeRequest();
        // The storage lookup uses the build API and names the project in a header.
        assertEquals("/ms/artifactory/api/build/artifact/storage", storage.getPath());
        assertEquals("demo", storage.getHeader("X-DEVOPS-PROJECT-ID"));
        RecordedRequest pull = server.takeRequest();
        // The pull path is the project, the repository, a charts folder, then the package name.
        assertEquals("/helm/demo/charts/charts/web-1.0.0.tgz", pull.getPath());
        // The pull uses the task's username and password, not the storage ones.
        assertEquals(Credentials.basic("helm-user", "helm-pass"), pull.getHeader("Authorization"));
        assertEquals(Status.success, result.getStatus());
        // The body is saved byte for byte under the package name.
        assertArrayEquals(chart, Files.readAllBytes(workspace.resolve("web-1.0.0.tgz")));
    }

    @Test
    void aRefusedPullFailsAndWritesNothing() throws Exception {
        server.enqueue(json("{\"status\":0,\"data\":{\"libraryHost\":\"" + HOST + "\",\"dockerHost\":\"\","
                + "\"username\":\"storage\",\"password\":\"storage\"}}"));
        server.enqueue(new MockResponse().setResponseCode(401));

        AtomResult result = run(PullHelmPackageAtom.class, input(chart("web-1.0.0.tgz.prov", "wrong")));

        assertEquals(Status.failure, result.getStatus());
        // A 401 on the pull leaves no file behind.
        assertFalse(new File(workspace.toFile(), "web-1.0.0.tgz.prov").exists());
    }

    @Test
    void checksStopAtTheFirstBrokenRuleBeforeAnyRequest() throws Exception {
        Object[] blankRepoAndBadType = chart("chart.tar.gz", "p");
        // Slot 5 is the repoName value and slot 9 the username value.
        blankRepoAndBadType[5] = " ";
        Object[] badTypeAndNoUser = chart("chart.TGZ", "p");
        badTypeAndNoUser[9] = "";

        // With a blank repository and a bad type, the repository message wins, so the repository
        // is checked first.
        assertEquals("仓库名不能为空!", run(PullHelmPackageAtom.class, input(blankRepoAndBadType)).getMessage());
        // The type is checked before the username. The suffix test is case-sensitive, so .TGZ is
        // rejected.
        assertEquals("file type error, The file must be in tgz or Prov format!",
                run(PullHelmPackageAtom.class, input(badTypeAndNoUser)).getMessage());
        assertEquals("file type error, The file must be in tgz or Prov format!",
                run(PullHelmPackageAtom.class, input(chart("chart.tar.gz", "p"))).getMessage());
        // A .prov name passes the type check, so the empty password is reported next.
        assertEquals("仓库用户密码不能为空!",
                run(PullHelmPackageAtom.class, input(chart("web.prov", ""))).getMessage());
        // None of these checks sent a request.
        assertEquals(0, server.getRequestCount());
    }
}
