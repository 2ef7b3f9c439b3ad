#!/usr/bin/env python3
"""Stand-in for the game's server. It is not the game's server: it answers the client's messages
with the events each job of the client needs, in the client's own wire format (Message.write out,
GameEvent.read in), and keeps its accounts and players in memory for as long as it runs.

Ports (the JAD names them): game 7000, shard 7001 (answers the game's "host:port"), resources 7002
(serves the files of the folder given on the command line: a UTF name in, an unsigned-short length
and the bytes out).

    python3 stubs/server.py [--answer CODE] [--url URL] [FOLDER]

--answer CODE answers the next login with that refusal once (0, 1, 37, 41, 42, 50, or 35 with --url).
"""
import socket
import struct
import sys
import threading

HOST = "127.0.0.1"
GAME_PORT, SHARD_PORT, RESOURCE_PORT = 7000, 7001, 7002


class Out:
    """Big-endian writer in java.io.DataOutputStream's format."""

    def __init__(self, type_):
        self.b = bytearray(struct.pack(">b", type_))

    def byte(self, v): self.b += struct.pack(">b", v); return self
    def bool(self, v): self.b += struct.pack(">?", v); return self
    def short(self, v): self.b += struct.pack(">h", v); return self
    def int(self, v): self.b += struct.pack(">i", v); return self
    def long(self, v): self.b += struct.pack(">q", v); return self

    def utf(self, s):
        data = s.encode("utf-8")
        self.b += struct.pack(">H", len(data)) + data
        return self


class In:
    def __init__(self, sock):
        self.f = sock.makefile("rb")

    def read(self, n):
        data = self.f.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def byte(self): return struct.unpack(">b", self.read(1))[0]
    def short(self): return struct.unpack(">h", self.read(2))[0]
    def ushort(self): return struct.unpack(">H", self.read(2))[0]
    def int(self): return struct.unpack(">i", self.read(4))[0]
    def utf(self): return self.read(self.ushort()).decode("utf-8")


# message type -> field readers, in Message.write's order
LAYOUT = {
    0: "uuuu", 18: "uuubu", 2: "ss", 4: "biss", 5: "bbb", 7: "u", 8: "uu", 9: "i",
    10: "iib", 11: "iib", 12: "iu", 13: "i", 14: "i", 15: "bb", 16: "ii", 20: "bi",
    21: "", 22: "", 23: "bb",
}
READ = {"u": In.utf, "b": In.byte, "s": In.short, "i": In.int}

# class choice of message 18 (1..4) -> sprite kind
KINDS = {1: 11, 2: 29, 3: 21, 4: 3}
STATS = [100, 50, 10, 1000, 5, 10, 10, 10, 5, 0]

accounts = {}
lock = threading.Lock()
settings = {"answer": None, "url": "http://127.0.0.1/", "folder": None}
next_id = [100]


class Client:
    def __init__(self, sock):
        self.sock = sock
        self.send_lock = threading.Lock()
        self.account = None

    def send(self, out):
        with self.send_lock:
            self.sock.sendall(bytes(out.b))

    def run(self):
        src = In(self.sock)
        try:
            while True:
                type_ = src.byte()
                if type_ == 6:
                    fields = [read_payload(src)]
                elif type_ == 17:
                    fields = [src.read(src.ushort())]
                else:
                    fields = [READ[c](src) for c in LAYOUT[type_]]
                handler = getattr(self, "on%d" % type_, None)
                if handler:
                    with lock:
                        handler(*fields)
        except (EOFError, OSError, KeyError):
            pass
        finally:
            self.sock.close()

    def refuse(self):
        code = settings["answer"]
        if code is None:
            return False
        settings["answer"] = None
        out = Out(code)
        if code == 35:
            out.utf(settings["url"])
        self.send(out)
        return True

    def on0(self, name, password, version, device):
        if self.refuse():
            return
        acc = accounts.get(name)
        if acc is None:
            self.send(Out(50))
        elif acc["password"] != password:
            self.send(Out(1))
        else:
            self.start(acc)

    def on18(self, name, password, version, flag, device):
        if self.refuse():
            return
        if name in accounts:
            self.send(Out(0))
            return
        next_id[0] += 1
        accounts[name] = {"name": name, "password": password, "id": next_id[0],
                          "kind": KINDS.get(flag, 11), "map": 1, "x": 5, "y": 8}
        self.start(accounts[name])

    def start(self, acc):
        self.account = acc
        self.send(Out(6).int(acc["id"]).utf(acc["name"]).int(acc["map"]).utf(map_name(acc["map"]))
                  .short(acc["kind"]).byte(1).short(acc["x"]).short(acc["y"]).int(0).long(0)
                  .byte(100).byte(100))
        self.send(stats_event(acc["id"], STATS))


def map_name(map_id):
    return {1: "Деревня", 2: "Пещера"}.get(map_id, "Карта")


def stats_event(entity_id, stats):
    out = Out(15).int(entity_id)
    for v in stats:
        out.short(v)
    return out


def read_payload(src):
    """Message2: code, then a unit's state (1), nothing (2) or sender and argument."""
    code = src.short()
    raw = bytearray(struct.pack(">h", code))
    if code & 0xFF == 1:
        body = src.read(4)
        raw += body
        n = src.ushort()
        raw += struct.pack(">H", n) + src.read(n)
        raw += src.read(20 + 8 + 8 + 1 + 6 + 5)
    elif code & 0xFF != 2:
        raw += src.read(6)
    return bytes(raw)


def serve(port, handle):
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((HOST, port))
    srv.listen(8)

    def loop():
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=handle, args=(conn,), daemon=True).start()
    threading.Thread(target=loop, daemon=True).start()


def game(conn):
    Client(conn).run()


def shard(conn):
    try:
        In(conn).utf()
        conn.sendall(bytes(Out(0).utf("%s:%d" % (HOST, GAME_PORT)).b[1:]))
    except (EOFError, OSError):
        pass
    conn.close()


def resource(conn):
    try:
        name = In(conn).utf()
        with open("%s/%s" % (settings["folder"], name), "rb") as f:
            data = f.read()
        conn.sendall(struct.pack(">H", len(data)) + data)
    except (EOFError, OSError, TypeError):
        pass
    conn.close()


def main(args):
    while args and args[0].startswith("--"):
        key, value = args[0][2:], args[1]
        settings[key] = int(value) if key == "answer" else value
        args = args[2:]
    if args:
        settings["folder"] = args[0]
    serve(GAME_PORT, game)
    serve(SHARD_PORT, shard)
    serve(RESOURCE_PORT, resource)
    print("stand-in server on %s ports %d %d %d" % (HOST, GAME_PORT, SHARD_PORT, RESOURCE_PORT), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1:])
