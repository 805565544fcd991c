/*
 * Checks KubernetesAtom, which deletes deployments with one DELETE call to the environment
 * service. The tests cover that request's path, query and user header, and how a refused or
 * data-less answer becomes a failure message. They also check that a missing or blank param ends
 * with an error before any request.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

class KubernetesAtomTest extends AtomTestSupport {

    @Test
    void deletesTheNamedDeploymentsAsTheStartUser() throws Exception {
        // A true data value means the deletion succeeded.
        server.enqueue(json("{\"status\":0,\"data\":true}"));

        AtomResult result = run(KubernetesAtom.class, input("credentialId", "cred-1", "namespace", "default",
                "deployments", "[\"web\",\"api\"]"));

        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        // The path carries the project and credential id. The namespace is one query field, and
        // each deployment adds its own deployNames field.
        assertEquals("/ms/environment/api/service/kubernetes/deployments/demo/cred-1"
                + "?namespace=default&deployNames=web&deployNames=api", request.getPath());
        assertEquals("alice", request.getHeader("X-DEVOPS-UID"));
        assertEquals(Status.success, result.getStatus());
        assertEquals("Delete deploys success!", result.getMessage());
    }

    @Test
    void aRefusedOrEmptyAnswerFailsWithTheServersMessage() throws Exception {
        // The two queued answers go to the two runs in order: a refusal with status 1, then a
        // status 0 answer without data.
        server.enqueue(json("{\"status\":1,\"message\":\"deployment web not found\",\"data\":false}"));
        server.enqueue(json("{\"status\":0,\"message\":\"no data\"}"));

        AtomResult refused = run(KubernetesAtom.class, input("credentialId", "cred-1", "namespace", "default",
                "deployments", "[\"web\"]"));
        AtomResult empty = run(KubernetesAtom.class, input("credentialId", "cred-1", "namespace", "default",
                "deployments", "[\"web\"]"));

        assertEquals(Status.failure, refused.getStatus());
        // Both failures append the server's message to a fixed prefix.
        assertEquals("删除 Deployment 失败, deployment web not found", refused.getMessage());
        assertEquals(Status.failure, empty.getStatus());
        assertEquals("删除 Deployment 失败, no data", empty.getMessage());
    }

    @Test
    void missingOrBlankParamsStopBeforeAnyRequest() throws Exception {
        AtomResult noNamespace = run(KubernetesAtom.class, input("credentialId", "cred-1",
                "deployments", "[\"web\"]"));
        // A credential of only spaces counts as missing, just like an absent namespace.
        AtomResult blankCredential = run(KubernetesAtom.class, input("credentialId", "  ", "namespace", "default",
                "deployments", "[\"web\"]"));

        // Bad params give error status rather than failure.
        assertEquals(Status.error, noNamespace.getStatus());
        assertEquals("Param can't be null.", noNamespace.getMessage());
        assertEquals(Status.error, blankCredential.getStatus());
        assertEquals("Param can't be null.", blankCredential.getMessage());
        assertEquals(0, server.getRequestCount());
    }
}
