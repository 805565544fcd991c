#!/usr/bin/env python3
"""Stand-in for the platform services the atoms call (not the real services): the gateway
(artifactory, environment, process, appconfig, plugin and coding-repo services), the bkrepo,
helm and artifactory repositories, the job platform and the agent's docker host.

    python3 stubs/platform_stub.py PORT DATA_DIR

Every answer is computed from DATA_DIR: files under DATA_DIR/files/<project>/<repo>/<path>,
everything else in DATA_DIR/state.json. State changes (started builds, deleted deployments,
promoted levels, jobs) live in memory while it runs; GET /stub/state shows them. The job
platform is a plain stand-in: a transfer copies each source file to
DATA_DIR/hosts/<ip><target path>/ and a config push writes the decoded content there.
Standard library only.
"""
import base64
import fnmatch
import json
import os
import re
import shutil
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.getcwd()
LOCK = threading.Lock()
with open(os.path.join(DATA, "state.json"), encoding="utf-8") as f:
    STATE = json.load(f)
STATE.setdefault("builds", {})
STATE.setdefault("jobs", {})
STATE.setdefault("artifactLevels", {})
ROUTES = []


def route(method, pattern):
    def register(func):
        ROUTES.append((method, re.compile("^" + pattern + "$"), func))
        return func
    return register


def ok(data):
    return {"status": 0, "message": None, "data": data}


def err(message, data=None):
    return {"status": 1, "message": message, "data": data}


def repo_dir(project, repo):
    return os.path.join(DATA, "files", project, repo)


def inside(base, *parts):
    """The path below base, or None when the parts would leave it."""
    path = os.path.normpath(os.path.join(base, *[p.lstrip("/") for p in parts]))
    return path if path == base or path.startswith(base + os.sep) else None


def walk(folder, deep, with_folders):
    """(path relative to folder, is folder, size) of the entries below folder."""
    entries = []
    if not os.path.isdir(folder):
        return entries
    for name in sorted(os.listdir(folder)):
        full = os.path.join(folder, name)
        if os.path.isdir(full):
            if with_folders:
                entries.append((name, True, 0))
            if deep:
                entries += [(name + "/" + p, d, s) for p, d, s in walk(full, True, with_folders)]
        else:
            entries.append((name, False, os.path.getsize(full)))
    return entries


def check_basic(handler, project, repo):
    """Basic credentials of the storage account or of the repository itself."""
    accepted = [STATE.get("storage", {}), STATE.get("credentials", {}).get(project + "/" + repo, {})]
    header = handler.headers.get("Authorization", "")
    if header.startswith("Basic "):
        user, _, password = base64.b64decode(header[6:]).decode().partition(":")
        for cred in accepted:
            if cred.get("username") and (cred.get("username"), cred.get("password")) == (user, password):
                return True
    return False


# ---- gateway: artifactory storage -------------------------------------------------------------

@route("GET", r"/ms/artifactory/api/(?:build|service)/artifact/storage")
def storage_info(h, m, q, body):
    storage = STATE.get("storage", {})
    return ok({"libraryHost": "http://" + h.headers.get("Host"), "dockerHost": "",
               "username": storage.get("username", ""), "password": storage.get("password", "")})


@route("GET", r"/ms/artifactory/api/service/artifact/storage/type")
def storage_type(h, m, q, body):
    return ok(STATE.get("storageType", "bkrepo"))


# ---- gateway: kubernetes ----------------------------------------------------------------------

@route("DELETE", r"/ms/environment/api/service/kubernetes/deployments/([^/]+)/([^/]+)")
def delete_deployments(h, m, q, body):
    if not h.headers.get("X-DEVOPS-UID"):
        return err("X-DEVOPS-UID is missing", False)
    namespace = q.get("namespace", [""])[0]
    names = q.get("deployNames", [])
    with LOCK:
        existing = STATE.get("kubernetes", {}).get(m.group(2), {}).get(namespace)
        if existing is None:
            return err("no namespace %s for credential %s" % (namespace, m.group(2)), False)
        missing = [n for n in names if n not in existing]
        if not names or missing:
            return err("deployment %s not found in namespace %s" % (",".join(missing), namespace), False)
        existing[:] = [n for n in existing if n not in names]
    return ok(True)


# ---- gateway: process -------------------------------------------------------------------------

def pipeline(project, pipeline_id):
    return STATE.get("pipelines", {}).get(project + "/" + pipeline_id)


@route("GET", r"/ms/process/api/service/pipelines/([^/]+)/([^/]+)/getPipelineInfo")
def pipeline_info(h, m, q, body):
    found = pipeline(m.group(1), m.group(2))
    data = None if found is None else {"projectId": m.group(1), "pipelineId": m.group(2),
                                       "pipelineName": found["name"]}
    return ok(data)


@route("GET", r"/ms/process/api/service/pipelines/([^/]+)/model")
def pipeline_model(h, m, q, body):
    found = pipeline(q.get("projectId", [""])[0], m.group(1))
    return err("pipeline %s not found" % m.group(1)) if found is None else ok({"name": found["name"]})


@route("GET", r"/ms/process/api/build/subpipeline/projects/([^/]+)/pipelines/([^/]+)/manualStartupInfo")
def manual_startup_info(h, m, q, body):
    found = pipeline(m.group(1), m.group(2))
    if found is None:
        return err("pipeline %s not found" % m.group(2))
    return ok([{"key": k, "value": v} for k, v in found.get("params", {}).items()])


@route("POST", r"/ms/process/api/build/subpipeline/projects/([^/]+)/pipelines/([^/]+)"
               r"/atoms/CrossProjectDispatchPipeline/startByPipeline")
def start_pipeline(h, m, q, body):
    if pipeline(m.group(1), m.group(2)) is None:
        return err("pipeline %s not found" % m.group(2))
    params = json.loads(body or b"{}")
    with LOCK:
        build_id = "b-%d" % (len(STATE["builds"]) + 1)
        STATE["builds"][build_id] = {"projectId": m.group(1), "pipelineId": m.group(2), "params": params,
                                     "startedBy": {k: h.headers.get(k) for k in
                                                   ("X-DEVOPS-PROJECT-ID", "X-DEVOPS-PIPELINE-ID",
                                                    "X-DEVOPS-BUILD-ID")},
                                     "polls": 0}
    print("started build %s of %s/%s with %s" % (build_id, m.group(1), m.group(2), json.dumps(params)),
          flush=True)
    return ok({"id": build_id, "projectId": m.group(1)})


@route("GET", r"/ms/process/api/build/subpipeline/subPipeline/([^/]+)/([^/]+)/([^/]+)/detail")
def build_detail(h, m, q, body):
    with LOCK:
        build = STATE["builds"].get(m.group(3))
        if build is None or build["pipelineId"] != m.group(2):
            return err("build %s not found" % m.group(3))
        build["polls"] += 1
        status = "RUNNING" if build["polls"] == 1 else "SUCCEED"
    return ok({"id": m.group(3), "status": status})


# ---- gateway: appconfig, cmdb, environment ----------------------------------------------------

@route("GET", r"/ms/appconfig/api/service/host/([^/]*)")
def node_hosts(h, m, q, body):
    hosts = STATE.get("nodes", {}).get(unquote(m.group(1)))
    return err("node [%s] not found" % unquote(m.group(1))) if hosts is None else ok(hosts)


@route("GET", r"/ms/appconfig/api/service/config/relateHost/([^/]+)/list")
def host_configs(h, m, q, body):
    return ok(STATE.get("configs", {}).get(m.group(1), []))


@route("GET", r"/ms/plugin/api/service/blueking/([^/]+)/listUserEeCmdbNodes")
def cmdb_nodes(h, m, q, body):
    nodes = STATE.get("cmdbNodes", {}).get(m.group(1))
    if nodes is None:
        return err("business %s not found" % m.group(1))
    return ok([{"name": n["ip"], "ip": n["ip"], "displayIp": n["ip"], "agentStatus": True,
                "bizId": int(m.group(1)), "cloudId": n.get("cloudId", "0")} for n in nodes])


@route("POST", r"/ms/environment/api/service/environment/projects/([^/]+)/listNodesByEnvIds")
def env_nodes(h, m, q, body):
    if not h.headers.get("X-DEVOPS-UID"):
        return err("X-DEVOPS-UID is missing")
    env_id = body.decode().strip().strip('"')
    nodes = STATE.get("envNodes", {}).get(m.group(1) + "/" + env_id)
    if nodes is None:
        return err("env %s not found" % env_id)
    return ok([{"nodeHashId": n["ip"], "nodeId": n["ip"], "name": n["ip"], "ip": n["ip"],
                "nodeStatus": "NORMAL", "agentStatus": True, "nodeType": "CMDB",
                "createdUser": h.headers.get("X-DEVOPS-UID")} for n in nodes])


# ---- gateway: coding repo ---------------------------------------------------------------------

@route("POST", r"/ms/coding/api/service/coding-repo/search-by-path")
def coding_search(h, m, q, body):
    req = json.loads(body or b"{}")
    repo = (req.get("repository") or ["custom"])[0]
    base = repo_dir(req.get("projectCode", ""), repo)
    folder = inside(base, req.get("fullPath", ""))
    prefix = os.path.relpath(folder, base).replace(os.sep, "/") if folder else ""
    prefix = "" if prefix == "." else prefix + "/"
    files = walk(folder, True, False) if folder else []
    instances = [{"Id": i + 1, "Name": prefix + p, "RepoId": 1, "Description": "", "CreatedAt": 0,
                  "VersionCount": 1, "LatestVersionName": "latest"} for i, (p, d, s) in enumerate(files)]
    return ok({"InstanceSet": instances, "PageNumber": 1, "PageSize": len(instances),
               "TotalCount": len(instances)})


def coding_file(q):
    path = inside(repo_dir(q.get("projectCode", [""])[0], q.get("repository", [""])[0]),
                  q.get("fullPath", [""])[0])
    return path if path and os.path.isfile(path) else None


@route("GET", r"/ms/coding/api/service/coding-repo/download")
def coding_download(h, m, q, body):
    return coding_file(q)


def level_of(q):
    return "%s/%s/%s" % (q.get("projectCode", [""])[0], q.get("repository", [""])[0],
                         q.get("fullPath", [""])[0].lstrip("/"))


@route("GET", r"/ms/coding/api/service/coding-repo/artifact-level")
def artifact_level(h, m, q, body):
    if coding_file(q) is None:
        return err("artifact %s not found" % q.get("fullPath", [""])[0])
    levels = STATE.get("levels", [])
    index = STATE["artifactLevels"].get(level_of(q), 0)
    return ok({"CurrentLevel": levels[index], "NextLevelLists": levels[index + 1:index + 2]})


@route("POST", r"/ms/coding/api/service/coding-repo/artifact-upgrade")
def artifact_upgrade(h, m, q, body):
    if coding_file(q) is None:
        return err("artifact %s not found" % q.get("fullPath", [""])[0])
    with LOCK:
        index = STATE["artifactLevels"].get(level_of(q), 0)
        if index + 1 >= len(STATE.get("levels", [])):
            return err("artifact %s is already at the last level" % q.get("fullPath", [""])[0])
        STATE["artifactLevels"][level_of(q)] = index + 1
    return ok(True)


# ---- artifactory (through the gateway) --------------------------------------------------------

@route("GET", r"/artifactory/custom/api/build/")
def jfrog_list(h, m, q, body):
    base = repo_dir(h.headers.get("X-DEVOPS-PROJECT-ID", ""), "custom")
    return {"uri": "/", "files": [{"uri": "/" + p, "folder": d, "size": s} for p, d, s in walk(base, True, True)]}


@route("GET", r"/artifactory/custom/download/build/(.+)")
def jfrog_build_download(h, m, q, body):
    path = inside(repo_dir(h.headers.get("X-DEVOPS-PROJECT-ID", ""), "custom"), unquote(m.group(1)))
    return path if path and os.path.isfile(path) else None


@route("POST", r"/artifactory/search/api/service/")
def jfrog_search(h, m, q, body):
    text = body.decode()
    path = re.search(r'"path"\s*:\s*\{\s*"\$eq"\s*:\s*"([^"]*)"', text)
    name = re.search(r'"name"\s*:\s*\{\s*"\$match"\s*:\s*"([^"]*)"', text)
    if not path or not name:
        return {"errors": [{"status": 400, "message": "path and name are required"}]}
    parts = path.group(1).split("/")
    if parts[0] == "bk-custom" and len(parts) >= 2:
        folder = inside(repo_dir(parts[1], "custom"), *parts[2:])
    elif parts[0] == "bk-archive" and len(parts) >= 4:
        folder = inside(repo_dir(parts[1], "pipeline"), *parts[2:])
    else:
        folder = None
    results = [{"repo": "generic-local", "path": path.group(1), "name": p}
               for p, d, s in (walk(folder, False, False) if folder else []) if fnmatch.fnmatchcase(p, name.group(1))]
    return {"results": results, "range": {"total": len(results)}}


@route("GET", r"/artifactory/(custom|archive)/download/service/([^/]+)/(.+)")
def jfrog_service_download(h, m, q, body):
    repo = "custom" if m.group(1) == "custom" else "pipeline"
    path = inside(repo_dir(m.group(2), repo), unquote(m.group(3)))
    return path if path and os.path.isfile(path) else None


# ---- repository (libraryHost) -----------------------------------------------------------------

@route("GET", r"/repository/api/node/page/([^/]+)/([^/]+)/(.*)")
def bkrepo_page(h, m, q, body):
    if not check_basic(h, m.group(1), m.group(2)):
        return 401
    folder = inside(repo_dir(m.group(1), m.group(2)), unquote(m.group(3)))
    if folder is None:
        return {"code": 1, "message": "bad path", "data": None}
    rel = os.path.relpath(folder, repo_dir(m.group(1), m.group(2))).replace(os.sep, "/")
    prefix = "/" if rel == "." else "/" + rel + "/"
    records = [{"fullPath": prefix + p, "size": s, "folder": d}
               for p, d, s in walk(folder, q.get("deep", ["false"])[0] == "true",
                                   q.get("includeFolder", ["false"])[0] == "true")]
    return {"code": 0, "message": None, "data": {"pageNumber": 0, "records": records}}


@route("GET", r"/generic/([^/]+)/([^/]+)/(.+)")
def bkrepo_download(h, m, q, body):
    if not check_basic(h, m.group(1), m.group(2)):
        return 401
    path = inside(repo_dir(m.group(1), m.group(2)), unquote(m.group(3)))
    return path if path and os.path.isfile(path) else None


@route("GET", r"/helm/([^/]+)/([^/]+)/charts/([^/]+)")
def helm_chart(h, m, q, body):
    if not check_basic(h, m.group(1), m.group(2)):
        return 401
    path = inside(repo_dir(m.group(1), m.group(2)), "charts", unquote(m.group(3)))
    return path if path and os.path.isfile(path) else None


# ---- job platform -----------------------------------------------------------------------------

def new_job(biz_id, status, name):
    with LOCK:
        job_id = len(STATE["jobs"]) + 1001
        STATE["jobs"][str(job_id)] = {"bizId": str(biz_id), "status": status, "name": name}
    return {"code": 0, "result": True, "message": "success",
            "data": {"job_instance_id": job_id, "job_instance_name": name}}


def job_error(message):
    return {"code": 1, "result": False, "message": message, "data": None}


def app_missing(req):
    return not req.get("bk_app_code") or not req.get("bk_app_secret")


@route("POST", r"/api/c/compapi/v2/job/push_config_file/")
def push_config_file(h, m, q, body):
    req = json.loads(body or b"{}")
    if app_missing(req):
        return job_error("bk_app_code and bk_app_secret are required")
    for host in req.get("ip_list", []):
        for item in req.get("file_list", []):
            target = inside(os.path.join(DATA, "hosts"), host["ip"], req.get("file_target_path", ""),
                            item["file_name"])
            if target is None:
                return job_error("bad target path")
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as out:
                out.write(base64.b64decode(item["content"]))
    return new_job(req.get("bk_biz_id"), 3, "push_config_file")


@route("POST", r"/api/c/compapi/v2/job/get_job_instance_log/")
def job_instance_log(h, m, q, body):
    req = json.loads(body or b"{}")
    job = STATE["jobs"].get(str(req.get("job_instance_id")))
    if job is None:
        return job_error("job %s not found" % req.get("job_instance_id"))
    return {"code": 0, "result": True, "message": "success",
            "data": [{"status": job["status"], "is_finished": True}]}


@route("POST", r"/api/c/compapi/v2/jobv3/fast_transfer_file/")
def fast_transfer_file(h, m, q, body):
    req = json.loads(body or b"{}")
    if app_missing(req):
        return job_error("bk_app_code and bk_app_secret are required")
    sources = [p for s in req.get("file_source_list", []) for p in s.get("file_list", [])]
    status = 3
    for host in req.get("target_server", {}).get("ip_list", []):
        folder = inside(os.path.join(DATA, "hosts"), host["ip"], req.get("file_target_path", ""))
        for source in sources:
            if folder is None or not os.path.isfile(source):
                status = 4
                continue
            os.makedirs(folder, exist_ok=True)
            shutil.copyfile(source, os.path.join(folder, os.path.basename(source)))
    return new_job(req.get("bk_biz_id"), status, "fast_transfer_file")


@route("GET", r"/api/c/compapi/v2/jobv3/get_job_instance_status/")
def job_instance_status(h, m, q, body):
    job = STATE["jobs"].get(q.get("job_instance_id", [""])[0])
    if job is None:
        return job_error("job %s not found" % q.get("job_instance_id", [""])[0])
    return {"code": 0, "result": True, "message": "success",
            "data": {"finished": True, "job_instance": {"status": job["status"]}}}


# ---- docker host ------------------------------------------------------------------------------

@route("GET", r"/api/service/docker/path/getAbsPath")
def abs_path(h, m, q, body):
    return ok({"hostPathWorkspace": os.path.join(DATA, STATE.get("hostPathWorkspace", "workspace"))})


@route("GET", r"/stub/state")
def show_state(h, m, q, body):
    return STATE


class Handler(BaseHTTPRequestHandler):
    def handle_one(self, method):
        url = urlsplit(self.path)
        path = re.sub("/{2,}", "/", url.path)
        query = parse_qs(url.query, keep_blank_values=True)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        for m_name, pattern, func in ROUTES:
            match = pattern.match(path)
            if m_name == method and match:
                try:
                    self.answer(func(self, match, query, body))
                except Exception as e:  # a malformed request: answer it, keep serving
                    self.send(400, "application/json", json.dumps(err("bad request: %s" % e)).encode())
                return
        self.send(404, "application/json", json.dumps(err("no such endpoint: %s %s" % (method, path))).encode())

    def answer(self, result):
        if result is None:
            self.send(404, "application/json", json.dumps(err("not found")).encode())
        elif result == 401:
            self.send(401, "application/json", json.dumps(err("unauthorized")).encode())
        elif isinstance(result, str):
            with open(result, "rb") as f:
                self.send(200, "application/octet-stream", f.read())
        else:
            self.send(200, "application/json", json.dumps(result, ensure_ascii=False).encode())

    def send(self, code, content_type, data):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_one("GET")

    def do_POST(self):
        self.handle_one("POST")

    def do_DELETE(self):
        self.handle_one("DELETE")


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: python3 stubs/platform_stub.py PORT DATA_DIR")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("platform stand-in on http://127.0.0.1:%s with %s" % (sys.argv[1], DATA), flush=True)
    server.serve_forever()
