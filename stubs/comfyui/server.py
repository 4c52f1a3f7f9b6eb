#!/usr/bin/env python3
"""A stand-in for a ComfyUI server, for the app's tests and its start command (Python 3 standard library only).

It answers the HTTP and WebSocket calls the app makes, from its own state: a node catalogue (nodes.json, served as
/object_info, model option lists read from a models folder), a prompt queue run by one worker thread that walks each
graph in dependency order and reports over /ws, plain-colour PNG and short MP4 results (media.py) with the prompt
embedded, history, uploads and an input folder, and /userdata workflows from a folder. It renders nothing real.

  python3 stubs/comfyui/server.py [--port 0] [--tls [--cert-dir DIR]] [--basic USER:PASS] [--bearer TOKEN]
      [--users NAME,...] [--models DIR] [--workflows DIR] [--data DIR] [--step-delay SECONDS]

Prints "listening http(s)://127.0.0.1:PORT" once it serves (port 0 = a free port)."""
import argparse, base64, email.parser, email.policy, hashlib, json, os, shutil, signal, ssl, struct, subprocess
import re, sys, tempfile, threading, time, traceback, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import media  # noqa: E402

CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nodes.json")))
NODES = CATALOGUE["nodes"]
IMAGE_EXT = (".png", ".jpg", ".jpeg", ".webp", ".bmp", ".gif")
VIDEO_EXT = (".mp4", ".webm", ".mov", ".mkv", ".avi", ".m4v")


class Interrupted(Exception):
    pass


class Stub:
    def __init__(self, args):
        self.args, self.lock = args, threading.Condition()
        self.data = args.data or tempfile.mkdtemp(prefix="comfyui-stub-")
        for kind in ("input", "output", "temp"):
            os.makedirs(os.path.join(self.data, kind), exist_ok=True)
        self.pending, self.running, self.history, self.clients = [], None, {}, {}
        self.counter, self.loaded, self.interrupt = 0, set(), threading.Event()
        self.held = 0  # node outputs kept in RAM from finished runs, until POST /free {"free_memory": true}
        self.users = dict((u, u) for u in args.users.split(",")) if args.users else None

    # ---- catalogue ----
    def files(self, root, exts=None):
        out = []
        for base, dirs, names in os.walk(root):
            dirs.sort()
            for n in sorted(names):
                rel = os.path.relpath(os.path.join(base, n), root).replace(os.sep, "/")
                if not n.startswith(".") and (exts is None or n.lower().endswith(exts)):
                    out.append(rel)
        return out

    def options(self, ref):
        kind, _, name = ref.partition("/")
        if kind == "models":
            found = [f for sub in CATALOGUE["model_folders"].get(name, [name])
                     for f in self.files(os.path.join(self.args.models, sub))] if self.args.models else []
            return sorted(set(found))
        if kind == "input":
            return self.files(os.path.join(self.data, "input"), IMAGE_EXT if name == "image" else VIDEO_EXT)
        return CATALOGUE["lists"][ref]

    def spec(self, cls):
        """The input specs of cls, option references filled: {name: (section, [type, opts])}."""
        out = {}
        for section in ("required", "optional"):
            for name, s in NODES[cls].get("input", {}).get(section, {}).items():
                t = self.options(s[0][1:]) if isinstance(s[0], str) and s[0].startswith("@") else s[0]
                out[name] = (section, [t] + s[1:])
        return out

    def object_info(self, cls):
        n, specs = NODES[cls], self.spec(cls)
        inputs = {sec: {k: s for k, (sc, s) in specs.items() if sc == sec} for sec in ("required", "optional")}
        return {"input": inputs, "input_order": {k: list(v) for k, v in inputs.items()},
                "output": n["output"], "output_is_list": n.get("output_is_list", [False] * len(n["output"])),
                "output_name": n.get("output_name", n["output"]), "name": cls, "display_name": n.get("display_name", cls),
                "description": n.get("description", ""), "python_module": n.get("python_module", "nodes"),
                "category": n.get("category", ""), "output_node": n.get("output_node", False)}

    # ---- validation ----
    def validate(self, prompt):
        def fail(kind, message, details=""):
            return {"error": {"type": kind, "message": message, "details": details, "extra_info": {}}, "node_errors": {}}
        if not isinstance(prompt, dict) or not prompt:
            return fail("invalid_prompt", "Invalid prompt: the prompt must be a non-empty object"), None
        for nid, node in prompt.items():
            cls = node.get("class_type") if isinstance(node, dict) else None
            if cls not in NODES:
                return fail("invalid_prompt", f"Cannot execute because node {cls} does not exist.", f"Node ID '#{nid}'"), None
        outputs = [nid for nid, node in prompt.items() if NODES[node["class_type"]].get("output_node")]
        if not outputs:
            return fail("prompt_no_outputs", "Prompt has no outputs"), None
        deps, errors = {o: set(self.order(prompt, [o])) for o in outputs}, {}
        for nid, node in prompt.items():
            errs = self.check_node(node, prompt)
            if errs:
                errors[nid] = {"errors": errs, "dependent_outputs": [o for o in outputs if nid in deps[o]],
                               "class_type": node["class_type"]}
        good = [o for o in outputs if not deps[o] & errors.keys()]
        if not good:
            answer = fail("prompt_outputs_failed_validation", "Prompt outputs failed validation")
            answer["node_errors"] = errors
            return answer, None
        return errors, good

    def check_node(self, node, prompt):
        errs, inputs = [], node.get("inputs", {})

        def err(kind, message, name, details):
            errs.append({"type": kind, "message": message, "details": details, "extra_info": {"input_name": name}})
        for name, (section, (t, *rest)) in self.spec(node["class_type"]).items():
            opts, v = (rest or [{}])[0], inputs.get(name)
            if name not in inputs:
                if section == "required":
                    err("required_input_missing", "Required input is missing", name, name)
            elif isinstance(v, list):
                if len(v) != 2 or not isinstance(v[0], str) or not isinstance(v[1], int):
                    err("bad_linked_input", "Bad linked input, must be a length-2 list of [string, int]", name, f"{name}, {v}")
                elif v[0] not in prompt:
                    err("required_input_missing", f"Linked node {v[0]} does not exist", name, f"{name}, {v}")
                else:
                    outs = NODES[prompt[v[0]]["class_type"]]["output"]
                    if not 0 <= v[1] < len(outs):
                        err("bad_linked_input", f"Output {v[1]} does not exist on node {v[0]}", name, f"{name}, {v}")
                    elif isinstance(t, str) and "*" not in (t, outs[v[1]]) and outs[v[1]] not in t.split(","):
                        err("return_type_mismatch", "Return type mismatch between linked nodes", name,
                            f"{name}, received_type({outs[v[1]]}) mismatch input_type({t})")
            elif isinstance(t, list) and v not in t:
                err("value_not_in_list", "Value not in list", name, f"{name}: '{v}' not in {t[:20]}")
            elif t in ("INT", "FLOAT"):
                if isinstance(v, bool) or not isinstance(v, (int, float)):
                    err("invalid_input_type", f"Failed to convert an input value to a {t} value", name, f"{name}, {v}")
                elif "min" in opts and v < opts["min"]:
                    err("value_smaller_than_min", f"Value {v} smaller than min of {opts['min']}", name, f"{name}")
                elif "max" in opts and v > opts["max"]:
                    err("value_bigger_than_max", f"Value {v} bigger than max of {opts['max']}", name, f"{name}")
        return errs

    @staticmethod
    def order(prompt, outputs):
        """Node ids that outputs depend on, each after its inputs."""
        done, out = set(), []

        def visit(nid):
            if nid in done or nid not in prompt:
                return
            done.add(nid)
            for v in prompt[nid].get("inputs", {}).values():
                if isinstance(v, list) and len(v) == 2 and isinstance(v[0], str):
                    visit(v[0])
            out.append(nid)
        for o in outputs:
            visit(o)
        return out

    # ---- queue and messages ----
    def send(self, cid, kind, data=None, binary=None):
        payload = binary if binary is not None else json.dumps({"type": kind, "data": data}).encode()
        with self.lock:
            targets = [self.clients[cid]] if cid in self.clients else list(self.clients.values()) if cid is None else []
        for ws in targets:
            ws.send(0x2 if binary is not None else 0x1, payload)

    def remaining(self):
        return len(self.pending) + (self.running is not None)

    def status(self):
        self.send(None, "status", {"status": {"exec_info": {"queue_remaining": self.remaining()}}})

    def worker(self):
        while True:
            with self.lock:
                while not self.pending:
                    self.lock.wait()
                self.pending.sort(key=lambda row: row[0])
                self.running = self.pending.pop(0)
                self.interrupt.clear()
            self.status()
            try:
                self.run(self.running, {}, [])
            except Interrupted:
                pass
            except Exception as e:  # a node failed: execution_error was sent by run
                print(f"job {self.running[1]} failed: {e!r}", file=sys.stderr)
            with self.lock:
                self.running = None
            self.status()

    def record(self, row, outputs, messages, state):
        """Puts a finished job in the history before its last message goes out, since clients fetch it then
        (messages is the job's live list: what is sent after still lands in it)."""
        with self.lock:
            self.history[row[1]] = {"prompt": row, "outputs": outputs, "meta": {
                n: {"node_id": n, "display_node": n, "parent_node": None, "real_node_id": n} for n in outputs},
                "status": {"status_str": state, "completed": state == "success", "messages": messages}}

    def run(self, row, outputs, messages):
        number, pid, prompt, extra, want = row
        cid = extra.get("client_id")

        def note(kind, data, keep=True):
            data = dict(data, prompt_id=pid)
            if keep:
                messages.append([kind, dict(data, timestamp=int(time.time() * 1000))])
            self.send(cid, kind, messages[-1][1] if keep else data)
        note("execution_start", {})
        note("execution_cached", {"nodes": []})
        values, executed, nid = {}, [], None
        try:
            for nid in self.order(prompt, want):
                if self.interrupt.is_set():
                    raise Interrupted()
                note("executing", {"node": nid, "display_node": nid}, keep=False)
                values[nid], ui = self.evaluate(nid, prompt, values, note)
                executed.append(nid)
                if ui:
                    outputs[nid] = ui
                    note("executed", {"node": nid, "display_node": nid, "output": ui}, keep=False)
        except Interrupted:
            self.record(row, outputs, messages, "error")
            note("execution_interrupted", {"node_id": nid, "node_type": prompt[nid]["class_type"], "executed": executed})
            raise
        except Exception as e:
            self.record(row, outputs, messages, "error")
            note("execution_error", {"node_id": nid, "node_type": prompt[nid]["class_type"], "executed": executed,
                                     "exception_message": str(e), "exception_type": type(e).__name__, "traceback": [],
                                     "current_inputs": {}, "current_outputs": {}})
            raise
        with self.lock:
            self.held += len(values)
        self.record(row, outputs, messages, "success")
        note("executing", {"node": None, "display_node": None}, keep=False)
        note("execution_success", {})

    # ---- running one node ----
    def evaluate(self, nid, prompt, values, note):
        """A node's outputs by kind: tokens for models/clip/vae, dicts carrying size, frames, seed and text
        for latents, images, videos and conditioning; plus its UI output if it saves media."""
        node = prompt[nid]
        info = NODES[node["class_type"]]
        refs = {k: s[0] for section in info.get("input", {}).values() for k, s in section.items()}
        literals, linked = {}, []
        for name, v in node.get("inputs", {}).items():
            if isinstance(v, list):
                v = values[v[0]][v[1]]
            if isinstance(v, dict):
                linked.append(v)
                continue
            literals[name] = v
            ref = refs.get(name)
            if isinstance(ref, str) and ref.startswith("@models/"):
                with self.lock:
                    self.loaded.add(v)
            if isinstance(ref, str) and ref.startswith("@input/"):
                linked.insert(0, self.load_input(v))
        ctx = {}
        for v in linked:
            for k, x in v.items():
                if k not in ("kind", "file", "steps"):
                    ctx.setdefault(k, x)
        aw, ah = ctx.get("width"), ctx.get("height")
        for src, key in (("width", "width"), ("height", "height"), ("length", "length"), ("batch_size", "batch"),
                         ("fps", "fps"), ("frame_rate", "fps"), ("seed", "seed"), ("noise_seed", "seed"),
                         ("text", "text"), ("prompt", "text")):
            if src in literals:
                ctx[key] = literals[src]
        if literals.get("width") == 0 and ctx.get("height"):  # 0 keeps the aspect ratio
            ctx["width"] = round(ctx["height"] * aw / ah) if aw and ah else ctx["height"]
        if literals.get("height") == 0 and ctx.get("width"):
            ctx["height"] = round(ctx["width"] * ah / aw) if aw and ah else ctx["width"]
        w, h = ctx.get("width") or 0, ctx.get("height") or 0
        factor = literals.get("scale_by") or next(
            (self.scale_of(v["file"]) for v in linked if v.get("kind") == "UPSCALE_MODEL"), 1)
        if "megapixels" in literals and w and h:
            factor = (literals["megapixels"] * 1024 * 1024 / (w * h)) ** 0.5
        if factor != 1 and w and h:
            ctx["width"], ctx["height"] = max(1, round(w * factor)), max(1, round(h * factor))
        steps = literals.get("steps") or next((v["steps"] for v in linked if v.get("kind") == "SIGMAS"), 0)
        outs = []
        for t, name in zip(info["output"], info.get("output_name", info["output"])):
            if t in ("INT", "FLOAT", "STRING", "BOOLEAN"):
                outs.append(literals.get(name, ctx.get(name, literals.get("value"))))
            else:
                file = next((v for k, v in literals.items() if k.endswith("_name")), None)
                outs.append(dict(ctx, kind=t, file=file, steps=literals.get("steps")))
        if steps and "LATENT" in info["output"]:
            self.sample(nid, literals, steps, ctx, note)
        return outs, self.save(prompt, nid, literals, linked, info) if info.get("output_node") else None

    @staticmethod
    def scale_of(name):
        m = re.search(r"(\d)x|x(\d)", (name or "").lower())  # "4x-Ultra", "x4plus"
        return int(m.group(1) or m.group(2)) if m else 2

    @staticmethod
    def colour(ctx):
        return hashlib.sha256(f"{ctx.get('seed')}|{ctx.get('text')}".encode()).digest()[:3]

    def sample(self, nid, literals, steps, ctx, note):
        start, end = literals.get("start_at_step", 0), min(literals.get("end_at_step", steps), steps)
        total, (w, h) = max(end - start, 0), (ctx.get("width") or 64, ctx.get("height") or 64)
        side = max(w, h) / 64
        for i in range(total):
            time.sleep(self.args.step_delay)
            if self.interrupt.is_set():
                raise Interrupted()
            note("progress", {"value": i + 1, "max": total, "node": nid}, keep=False)
            rgb = bytes(round(128 + (c - 128) * (i + 1) / total) for c in self.colour(ctx))
            frame = media.png(max(1, round(w / side)), max(1, round(h / side)), rgb)
            self.send(self.running[3].get("client_id"), None, binary=struct.pack(">II", 1, 2) + frame)

    def load_input(self, name):
        path = self.safe(os.path.join(self.data, "input"), name)
        if not path or not os.path.isfile(path):
            raise FileNotFoundError(f"Invalid input file: {name}")
        data = open(path, "rb").read()
        seed = int.from_bytes(hashlib.sha256(data).digest()[:4], "big")
        if name.lower().endswith(VIDEO_EXT):
            info = media.mp4_info(data)
            if not info:
                raise ValueError(f"Cannot read video file: {name}")
            return {"width": info[0], "height": info[1], "length": info[2], "fps": info[3], "seed": seed}
        size = media.image_size(data)
        if not size:
            raise ValueError(f"Cannot identify image file: {name}")
        return {"width": size[0], "height": size[1], "seed": seed}

    def save(self, prompt, nid, literals, linked, info):
        prefix = literals.get("filename_prefix")
        kind = "output" if prefix is not None else "temp"
        prefix = prefix or f"ComfyUI_temp_{uuid.uuid4().hex[:5]}"
        subfolder, _, base = prefix.rpartition("/")
        folder = self.safe(os.path.join(self.data, kind), subfolder) or os.path.join(self.data, kind)
        os.makedirs(folder, exist_ok=True)
        meta = {"prompt": json.dumps(prompt)}
        workflow = self.running[3].get("extra_pnginfo", {}).get("workflow")
        if workflow is not None:
            meta["workflow"] = json.dumps(workflow)
        ui = {}
        for v in linked:
            w, h, rgb = max(1, int(v.get("width") or 512)), max(1, int(v.get("height") or 512)), self.colour(v)
            if v.get("kind") == "VIDEO":
                frames, fps = max(1, int(v.get("length") or 1)), float(v.get("fps") or 16)
                name = self.free_name(folder, base, ".mp4")
                open(os.path.join(folder, name), "wb").write(media.mp4(w, h, frames, fps, rgb, meta))
                ui.setdefault("videos", []).append({"filename": name, "subfolder": subfolder, "type": kind,
                                                    "format": "video/mp4",
                                                    "metadata": {"kind": "video", "duration": frames / fps}})
            elif v.get("kind") == "IMAGE":
                for _ in range(min(max(1, int(v.get("batch") or 1)), 16)):
                    name = self.free_name(folder, base, ".png")
                    open(os.path.join(folder, name), "wb").write(media.png(w, h, rgb, meta))
                    ui.setdefault("images", []).append({"filename": name, "subfolder": subfolder, "type": kind})
        return ui

    @staticmethod
    def free_name(folder, base, ext):
        n = 1
        while os.path.exists(os.path.join(folder, f"{base}_{n:05}_{ext}")):
            n += 1
        return f"{base}_{n:05}_{ext}"

    @staticmethod
    def safe(root, rel):
        """root/rel if it stays inside root, else None."""
        path = os.path.realpath(os.path.join(root, rel))
        return path if path == os.path.realpath(root) or path.startswith(os.path.realpath(root) + os.sep) else None


class WebSocket:
    def __init__(self, rfile, wfile):
        self.rfile, self.wfile, self.lock = rfile, wfile, threading.Lock()

    def send(self, op, data):
        n = len(data)
        head = struct.pack(">BB", 0x80 | op, n) if n < 126 else struct.pack(">BBH", 0x80 | op, 126, n) \
            if n < 65536 else struct.pack(">BBQ", 0x80 | op, 127, n)
        try:
            with self.lock:
                self.wfile.write(head + data)
                self.wfile.flush()
        except OSError:
            pass

    def receive(self):
        head = self.rfile.read(2)
        if len(head) < 2:
            return None, None
        op, n = head[0] & 0x0F, head[1] & 0x7F
        if n >= 126:
            n = struct.unpack(">H" if n == 126 else ">Q", self.rfile.read(2 if n == 126 else 8))[0]
        mask = self.rfile.read(4) if head[1] & 0x80 else bytes(4)
        data = self.rfile.read(n)
        return op, bytes(b ^ mask[i % 4] for i, b in enumerate(data))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    stub = None

    def log_message(self, *args):
        pass

    def reply(self, code, body=b"", ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        a, given = self.stub.args, self.headers.get("Authorization", "")
        if not a.basic and not a.bearer:
            return True
        return (a.bearer and given == f"Bearer {a.bearer}") or \
            (a.basic and given == "Basic " + base64.b64encode(a.basic.encode()).decode())

    def raw(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while size := int(self.rfile.readline().split(b";")[0], 16):
            data += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return data

    def body(self):
        data = self.raw()
        try:
            return json.loads(data) if data else {}
        except ValueError:
            return data

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path, q = unquote(url.path.removeprefix("/api")) or "/", {k: v[0] for k, v in parse_qs(url.query).items()}
        if not self.authorized():
            self.body() if method == "POST" else None
            return self.reply(401, {"error": "Unauthorized"}, headers=[("WWW-Authenticate", "Basic realm=\"ComfyUI\"")])
        handler = getattr(self, f"{method.lower()}_{path.strip('/').split('/')[0] or 'root'}", None)
        if handler is None:
            self.close_connection = True
            return self.reply(404, {"error": f"Not found: {path}"})
        handler(path, q)

    # ---- GET ----
    def get_root(self, path, q):
        self.reply(200, f"<html><title>ComfyUI stand-in</title><body>Queue: {self.stub.remaining()}</body></html>"
                   .encode(), "text/html")

    def get_ws(self, path, q):
        key = self.headers.get("Sec-WebSocket-Key")
        if not key or "websocket" not in self.headers.get("Upgrade", "").lower():
            return self.reply(400, {"error": "Expected a WebSocket upgrade"})
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.wfile.flush()
        cid, ws, s = q.get("clientId") or uuid.uuid4().hex, WebSocket(self.rfile, self.wfile), self.stub
        with s.lock:
            s.clients[cid] = ws
            remaining = s.remaining()
        ws.send(0x1, json.dumps({"type": "status", "data": {
            "status": {"exec_info": {"queue_remaining": remaining}}, "sid": cid}}).encode())
        try:
            while True:
                op, data = ws.receive()
                if op is None or op == 0x8:
                    ws.send(0x8, b"")
                    break
                if op == 0x9:
                    ws.send(0xA, data)
        except (OSError, ValueError):
            pass
        with s.lock:
            if s.clients.get(cid) is ws:
                del s.clients[cid]
        self.close_connection = True

    def get_system_stats(self, path, q):
        s, vram, ram = self.stub, 8 << 30, 16 << 30
        with s.lock:
            used, held = len(s.loaded) * (256 << 20), s.held * (64 << 20)
        self.reply(200, {"system": {
            "os": os.name, "ram_total": ram, "ram_free": ram - held,
            "comfyui_version": "0.0.0-stand-in", "python_version": sys.version, "pytorch_version": "none (stand-in)",
            "embedded_python": False, "argv": sys.argv},
            "devices": [{"name": "stand-in device", "type": "cpu", "index": 0, "vram_total": vram,
                         "vram_free": vram - used, "torch_vram_total": vram, "torch_vram_free": vram - used}]})

    def get_object_info(self, path, q):
        parts = path.strip("/").split("/")
        names = parts[1:2] if len(parts) > 1 else list(NODES)
        self.reply(200, {n: self.stub.object_info(n) for n in names if n in NODES})

    def get_models(self, path, q):
        parts = path.strip("/").split("/")
        self.reply(200, self.stub.options(f"models/{parts[1]}") if len(parts) > 1 else list(CATALOGUE["model_folders"]))

    def get_prompt(self, path, q):
        with self.stub.lock:
            self.reply(200, {"exec_info": {"queue_remaining": self.stub.remaining()}})

    def get_queue(self, path, q):
        with self.stub.lock:
            running = [self.stub.running] if self.stub.running else []
            self.reply(200, {"queue_running": running, "queue_pending": sorted(self.stub.pending, key=lambda r: r[0])})

    def get_history(self, path, q):
        parts = path.strip("/").split("/")
        with self.stub.lock:
            items = list(self.stub.history.items())
        if len(parts) > 1:
            items = [(k, v) for k, v in items if k == parts[1]]
        elif q.get("max_items"):
            items = items[-int(q["max_items"]):]
        self.reply(200, dict(items))

    def get_view(self, path, q):
        kind = q.get("type", "output")
        root = os.path.join(self.stub.data, kind) if kind in ("input", "output", "temp") else None
        file = root and self.stub.safe(root, os.path.join(q.get("subfolder", ""), q.get("filename", "")))
        if not file or not os.path.isfile(file):
            return self.reply(404, {"error": "File not found"})
        ext = os.path.splitext(file)[1].lower()
        ctype = {".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".webp": "image/webp",
                 ".mp4": "video/mp4", ".webm": "video/webm", ".json": "application/json"}.get(ext, "application/octet-stream")
        self.reply(200, open(file, "rb").read(), ctype)

    def get_internal(self, path, q):
        if path.rstrip("/") != "/internal/files/input":
            return self.reply(404, {"error": "Not found"})
        root = os.path.join(self.stub.data, "input")
        names = self.stub.files(root)
        names.sort(key=lambda n: os.path.getmtime(os.path.join(root, n)), reverse=True)
        self.reply(200, names)

    def get_users(self, path, q):
        if self.stub.users is None:
            return self.reply(404, {"error": "Single-user server"})
        self.reply(200, {"storage": "server", "users": self.stub.users})

    def get_userdata(self, path, q):
        folder = self.stub.args.workflows
        if path.strip("/") != "userdata":
            rel = path.strip("/").split("/", 1)[1]
            file = folder and rel.startswith("workflows/") and self.stub.safe(folder, rel.split("/", 1)[1])
            if not file or not os.path.isfile(file):
                return self.reply(404, {"error": "File not found"})
            return self.reply(200, open(file, "rb").read(), "application/json")
        d = q.get("dir", "")
        root = folder and (d == "workflows" or d.startswith("workflows/")) and self.stub.safe(folder, d[10:])
        if not root or not os.path.isdir(root):
            return self.reply(404, {"error": "Directory not found"})
        names = [n for n in self.stub.files(root) if q.get("recurse") == "true" or "/" not in n]
        full, split = q.get("full_info") == "true", q.get("split") == "true"
        self.reply(200, [{"path": n, "size": os.path.getsize(os.path.join(root, n)),
                          "modified": os.path.getmtime(os.path.join(root, n))} if full
                         else [n] + n.split("/") if split else n for n in names])

    # ---- POST ----
    def post_prompt(self, path, q):
        body, s = self.body(), self.stub
        if not isinstance(body, dict) or "prompt" not in body:
            return self.reply(400, {"error": {"type": "no_prompt", "message": "No prompt provided", "details": "",
                                              "extra_info": {}}, "node_errors": {}})
        errors, good = s.validate(body["prompt"])
        if good is None:
            return self.reply(400, errors)
        pid = str(body.get("prompt_id") or uuid.uuid4())
        extra = dict(body.get("extra_data") or {}, client_id=body.get("client_id"))
        with s.lock:
            s.counter += 1
            number = -s.counter if body.get("front") else s.counter
            s.pending.append([number, pid, body["prompt"], extra, good])
            s.lock.notify_all()
        s.status()
        self.reply(200, {"prompt_id": pid, "number": number, "node_errors": errors})

    def post_queue(self, path, q):
        body, s = self.body(), self.stub
        with s.lock:
            if isinstance(body, dict) and body.get("clear"):
                s.pending.clear()
            if isinstance(body, dict) and body.get("delete"):
                s.pending[:] = [r for r in s.pending if r[1] not in body["delete"]]
        s.status()
        self.reply(200)

    def post_interrupt(self, path, q):
        body, s = self.body(), self.stub
        with s.lock:
            target = body.get("prompt_id") if isinstance(body, dict) else None
            if s.running and (target is None or target == s.running[1]):
                s.interrupt.set()
        self.reply(200)

    def post_history(self, path, q):
        body, s = self.body(), self.stub
        with s.lock:
            if isinstance(body, dict) and body.get("clear"):
                s.history.clear()
            for pid in (body.get("delete") or []) if isinstance(body, dict) else []:
                s.history.pop(pid, None)
        self.reply(200)

    def post_free(self, path, q):
        body, s = self.body(), self.stub
        with s.lock:
            if isinstance(body, dict) and body.get("unload_models"):
                s.loaded.clear()
            if isinstance(body, dict) and body.get("free_memory"):
                s.loaded.clear()
                s.held = 0
        self.reply(200)

    def post_upload(self, path, q):
        raw = self.raw()
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + raw)
        fields, image = {}, None
        for part in message.iter_parts() if message.is_multipart() else []:
            name = part.get_param("name", header="content-disposition")
            if name == "image" and part.get_filename():
                image = (part.get_filename(), part.get_payload(decode=True))
            elif name:
                fields[name] = part.get_payload(decode=True).decode()
        kind = fields.get("type", "input")
        if image is None or kind not in ("input", "output", "temp"):
            return self.reply(400, {"error": "No image in the upload"})
        folder = self.stub.safe(os.path.join(self.stub.data, kind), fields.get("subfolder", ""))
        filename = os.path.basename(image[0])
        if not folder or not filename:
            return self.reply(400, {"error": "Bad file name"})
        os.makedirs(folder, exist_ok=True)
        stem, ext = os.path.splitext(filename)
        n = 1
        while fields.get("overwrite", "").lower() not in ("true", "1") and os.path.exists(os.path.join(folder, filename)) \
                and open(os.path.join(folder, filename), "rb").read() != image[1]:
            filename, n = f"{stem} ({n}){ext}", n + 1
        open(os.path.join(folder, filename), "wb").write(image[1])
        self.reply(200, {"name": filename, "subfolder": fields.get("subfolder", ""), "type": kind})


def main():
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--port", type=int, default=8188, help="loopback port; 0 picks a free one")
    p.add_argument("--tls", action="store_true", help="serve HTTPS/WSS with a self-signed certificate")
    p.add_argument("--cert-dir", help="keeps cert.pem/key.pem (made there if missing); default: a temp folder")
    p.add_argument("--basic", help="require Basic credentials USER:PASS")
    p.add_argument("--bearer", help="require a Bearer token")
    p.add_argument("--users", help="multi-user server with these user names (comma-separated)")
    p.add_argument("--models", help="models folder: checkpoints/, diffusion_models/, vae/, text_encoders/, loras/ ...")
    p.add_argument("--workflows", help="folder served as the user's /userdata/workflows")
    p.add_argument("--data", help="folder holding input/, output/, temp/; default: a temp folder")
    p.add_argument("--step-delay", type=float, default=0.0, help="seconds per sampler step")
    args = p.parse_args()
    Handler.stub = stub = Stub(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    if args.tls:
        cert_dir = args.cert_dir or tempfile.mkdtemp(prefix="comfyui-stub-cert-")
        os.makedirs(cert_dir, exist_ok=True)
        cert, key = os.path.join(cert_dir, "cert.pem"), os.path.join(cert_dir, "key.pem")
        if not (os.path.exists(cert) and os.path.exists(key)):
            subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                            "-nodes", "-keyout", key, "-out", cert, "-days", "30", "-subj", "/CN=127.0.0.1",
                            "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"], check=True, capture_output=True)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        plain_accept = server.get_request
        # The handshake runs in the connection's own thread, at its first read.
        server.get_request = lambda: (lambda s, a: (context.wrap_socket(s, server_side=True,
                                                                        do_handshake_on_connect=False), a))(*plain_accept())
        if not args.cert_dir:
            import atexit
            atexit.register(shutil.rmtree, cert_dir, True)
    server.handle_error = lambda request, address: None if isinstance(
        sys.exc_info()[1], (ssl.SSLError, ConnectionError)) else traceback.print_exc()
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    threading.Thread(target=stub.worker, daemon=True).start()
    print(f"listening {'https' if args.tls else 'http'}://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass


if __name__ == "__main__":
    main()
