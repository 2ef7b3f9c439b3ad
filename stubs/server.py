#!/usr/bin/env python3
"""Stand-in for the game's server. It is not the game's server: it answers the client's messages
with the events each job of the client needs, in the client's own wire format (Message.write out,
GameEvent.read in), and keeps its accounts and players in memory for as long as it runs.

Ports (the JAD names them): game 7000, shard 7001 (answers the game's "host:port"), resources 7002
(serves the files of the folder given on the command line: a UTF name in, an unsigned-short length
and the bytes out).

    python3 stubs/server.py [--answer CODE] [--url URL] [--abort SECONDS] [FOLDER]

--answer CODE answers the next login with that refusal once (0, 1, 37, 41, 42, 50, or 35 with --url).
--abort SECONDS aborts every battle (event 36) that still runs that many seconds after it began, and
takes the mob away (7) until it comes back 20 s later.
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

    def raw(self, data): self.b += data; return self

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
RAT = [40, 0, 6, 1500, 2, 0, 6, 6, 3, 0]

# id: (name, stats, type, tier, price, extra); extra = (required skill, level, its name,
# taught skill, level, mana, description) for items that have one
ITEMS = {
    1: ("Меч", [0, 0, 6, 900, 0, 0, 3, 0, 0, 0], 0, 1, 60, None),
    2: ("Щит", [0, 0, 0, 0, 3, 20, 0, 2, 0, 0], 2, 1, 40, None),
    3: ("Зелье здоровья", [30, 0, 0, 0, 0, 0, 0, 0, 0, 0], 8, 0, 10, None),
    4: ("Зелье энергии", [0, 20, 0, 0, 0, 0, 0, 0, 0, 0], 8, 0, 12, None),
    5: ("Книга огня", [0] * 10, 4, 1, 90, (-1, 0, "", 8, 1, 0, "Учит заклинанию Огненная стрела.")),
    6: ("Шлем", [0, 0, 0, 0, 2, 0, 0, 1, 0, 0], 14, 1, 30, None),
    7: ("Куртка", [10, 0, 0, 0, 3, 0, 0, 1, 0, 0], 6, 1, 50, None),
    8: ("Кольцо", [0, 5, 0, 0, 0, 0, 1, 0, 0, 0], 5, 1, 45, None),
    9: ("Сапоги", [0, 0, 0, 0, 1, 0, 0, 0, 2, 5], 13, 1, 25, None),
    10: ("Амулет", [5, 5, 0, 0, 0, 0, 0, 0, 0, 0], 17, 1, 70, None),
    11: ("Лук", [0, 0, 4, 1200, 0, 0, 2, 0, 0, 0], 1, 1, 55, None),
    12: ("Камень", [0] * 10, 16, 0, 3, None),
    13: ("Боевое зелье", [25, 10, 0, 0, 0, 0, 0, 0, 0, 0], 7, 0, 15, None),
    14: ("Клык", [0] * 10, 16, 0, 8, None),
}
START_BAG = {1: 1, 2: 1, 3: 3, 4: 1, 5: 1, 6: 1, 7: 1, 8: 1, 9: 1, 10: 1, 12: 1, 13: 2}
STOCK = [3, 4, 11, 7]
REWARDS = [8, 9]
# code: (name, description, active, amount, power, cost, duration, cooldown)
SKILLS = {
    13: ("Мощный удар", "Удар с силой +~1. Стоит ~m энергии.", True, 20, 50, 10, 20, 5),
    14: ("Оглушение", "Оглушает врага с шансом ~t1.", True, 60, 20, 15, 30, 5),
    22: ("Крепость", "Здоровье +~1.", False, 10, 0, 0, 0, 0),
    19: ("Огненная стрела", "Стрела огня, урон ~1. Стоит ~m энергии.", True, 25, 40, 12, 20, 8),
    32: ("Двойник", "Вызывает двойника уровня ~1 на время боя.", True, 2, 0, 20, 100, 10),
}
START_SKILLS = [13, 14, 22, 32]

accounts = {}
lock = threading.Lock()
settings = {"answer": None, "url": "http://127.0.0.1/", "folder": None, "abort": None}
clients = []
next_id = [100]
# map: actors (id, kind, type, tile x, tile y, name, flags or mob ranges, level)
# kind 1 is a mob, 2 a flagged spawn; flags 1 shop, 2 talks, 8 used by walking into it
MAPS = {
    1: ("Деревня", (5, 8), [
        (201, 0, 70, 15, 6, "Торговец", 1, 5),
        (202, 0, 71, 8, 4, "Староста", 2, 5),
        (203, 0, 29, 9, 9, "Лиса", 0, 3),
        (204, 1, 60, 13, 12, "Крыса", (3, 4, 0, 2), 1),
        (205, 2, 72, 19, 11, "Пещера", 8, 1),
        (206, 0, 73, 3, 12, "Стражник", 2, 4),
    ]),
    2: ("Пещера", (1, 3), [
        (207, 2, 72, 0, 3, "Деревня", 8, 1),
        (208, 1, 61, 12, 7, "Волк", (3, 5, 0, 2), 2),
    ]),
}
EXITS = {205: (2, 1, 3), 207: (1, 18, 11)}
TEXTS = {206: [(20, "Стражник: Тихо сегодня в деревне."), (43, "Стражник: Крысы опять лезут из подвала."),
               (44, "Стражник: Ворота откроются", "10"), (45, 19)]}
class Client:
    def __init__(self, sock):
        self.sock = sock
        self.send_lock = threading.Lock()
        self.account = None
        self.fighting = None

    def send(self, out):
        with self.send_lock:
            self.sock.sendall(bytes(out.b))

    def run(self):
        src = In(self.sock)
        clients.append(self)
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
            self.account = None
            self.fighting = None
            clients.remove(self)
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
        accounts[name] = {"name": name, "password": password, "id": next_id[0], "kind": KINDS.get(flag, 11),
                          "map": 1, "x": 5, "y": 8, "gold": 100, "bag": dict(START_BAG), "level": 1, "exp": 10,
                          "skills": list(START_SKILLS), "quest": 0, "blob": None, "talks": 0, "text": False}
        self.start(accounts[name])

    def start(self, acc):
        self.account = acc
        self.send(Out(6).int(acc["id"]).utf(acc["name"]).int(acc["map"]).utf(MAPS[acc["map"]][0])
                  .short(acc["kind"]).byte(acc["level"]).short(acc["x"]).short(acc["y"]).int(0).long(0)
                  .byte(100).byte(100))
        self.send(stats_event(acc["id"], STATS))
        if acc["blob"] is not None:
            self.send(Out(31).short(len(acc["blob"])).raw(acc["blob"]))
        self.send(Out(21).int(acc["gold"]).bool(True))
        self.send(exp_event(acc, True))
        for code in acc["skills"]:
            self.send(skill_event(22, code).bool(True))
        for iid, count in acc["bag"].items():
            self.send(item_event(13, iid, count).bool(True))
        if acc["quest"] in (1, 2):
            self.send(quest_event(acc["quest"] - 1, True))
        self.spawn_map()
        threading.Thread(target=self.ambient, daemon=True).start()

    def spawn_map(self):
        for a in MAPS[self.account["map"]][2]:
            self.send(spawn_event(a))
            if a[1] == 1:
                self.send(stats_event(a[0], RAT))

    def ambient(self):
        """Another player walks, and now and then fights a rat of its own: events 3, 4, 8, 27, 7, 9, 33."""
        acc, n = self.account, 0
        while self.account is acc:
            threading.Event().wait(3)
            n += 1
            step, rat = n % 6, 300 + n // 6
            with lock:
                if acc["map"] != 1:
                    continue
                try:
                    if step in (1, 3):
                        self.send(Out(4).int(203).short(9 + step).short(9))
                    elif step == 2:
                        # never on the player's own tile, where the rat would start a battle
                        x = 13 if (acc["x"], acc["y"]) == (12, 10) else 12
                        self.send(Out(3).int(rat).byte(1).short(x).short(10).utf("Крыса").long(-1).short(60)
                                  .byte(1).byte(0).byte(0).byte(0).byte(1))
                        self.send(stats_event(rat, RAT))
                        self.send(Out(8).int(203).long(rat << 32))
                        self.send(Out(8).int(rat).long(rat << 32))
                    elif step == 4:
                        self.send(Out(27).int(203).byte(60).byte(80))
                    elif step == 5:
                        self.send(Out(7).int(rat))
                        self.send(Out(9).int(203))
                        self.send(Out(27).int(203).byte(100).byte(100))
                    else:
                        self.send(Out(33).int(rat - 1))
                except OSError:
                    return

    def give(self, iid, count):
        bag = self.account["bag"]
        bag[iid] = bag.get(iid, 0) + count
        self.send(item_event(13, iid, count).bool(False))

    def take(self, iid, count=1):
        bag = self.account["bag"]
        if bag.get(iid, 0) < count:
            return False
        bag[iid] -= count
        if bag[iid] == 0:
            del bag[iid]
        self.send(Out(14).int(iid).short(count).bool(False))
        return True

    def on2(self, x, y):
        self.account["x"], self.account["y"] = x, y

    def on4(self, standing, mob, x, y):
        """A mob reached the player: the battle screen waits for the mob's stats."""
        self.fighting = mob
        threading.Timer(0.3, lambda: self.send(stats_event(mob, RAT))).start()
        if settings["abort"] is not None:
            threading.Timer(settings["abort"], self.abort, (mob,)).start()

    def abort(self, mob):
        """The battle is called off and the mob taken away, to come back later."""
        with lock:
            if self.fighting == mob:
                self.fighting = None
                self.send(Out(36))
                self.take_away(mob)

    def on5(self, won, damage_share, reward_share):
        acc, mob = self.account, self.fighting
        self.fighting = None
        if won:
            acc["exp"] += 20
            acc["gold"] += 15
            self.send(exp_event(acc, False))
            self.send(Out(21).int(acc["gold"]).bool(False))
            self.give(14, 1)
            self.take_away(mob)
        else:
            acc["x"], acc["y"] = MAPS[acc["map"]][1]
            self.send(Out(30).short(acc["x"]).short(acc["y"]))
            self.spawn_map()

    def take_away(self, mob):
        """The mob leaves the map (7) and comes back 20 s later."""
        self.send(Out(7).int(mob))
        threading.Timer(20, self.respawn_mob, (mob, self.account["map"])).start()

    def respawn_mob(self, mob, map_id):
        with lock:
            if self.account is not None and self.account["map"] == map_id:
                for a in MAPS[map_id][2]:
                    if a[0] == mob:
                        self.send(spawn_event(a))
                        self.send(stats_event(mob, RAT))

    def on6(self, payload):
        """A fighter's action goes to the other players fighting the same mob, as event 10."""
        for c in clients:
            if c is not self and c.fighting is not None and c.fighting == self.fighting:
                c.send(Out(10).int(self.account["id"]).raw(payload))

    def on20(self, label, tier):
        self.send(Out(39).short(30 + 10 * tier).short(0).short(5 + tier).short(1500).short(2).short(0)
                  .short(5 + tier).short(5).short(5).short(0))

    def on9(self, target):
        acc = self.account
        if target == 201:
            for iid in STOCK:
                self.send(item_event(18, iid, 1))
            self.send(Out(19))
            if acc["quest"] == 1:
                acc["quest"] = 2
                self.send(Out(25).int(1).int(1).int(-1))
        elif target == 202:
            if acc["quest"] == 0:
                acc["quest"] = 1
                self.send(quest_event(0, False))
                self.send(Out(28).int(1).utf("Торговец ждёт у дороги на востоке."))
            elif acc["quest"] == 1:
                self.send(Out(28).int(1).utf("Сначала зайди к торговцу."))
            elif acc["quest"] == 2:
                acc["quest"] = 3
                for iid in REWARDS:
                    self.send(item_event(29, iid, 1))
                self.send(Out(28).int(1).utf("Спасибо! Выбери награду."))
                self.send(Out(26).int(1))
            else:
                self.send(Out(20).utf("Староста: Спасибо за помощь!"))
        elif target in EXITS:
            acc["map"], acc["x"], acc["y"] = EXITS[target]
            self.send(Out(32).int(acc["map"]).utf(MAPS[acc["map"]][0]).short(acc["x"]).short(acc["y"]))
            self.spawn_map()
        elif target in TEXTS:
            answer = TEXTS[target][acc["talks"] % len(TEXTS[target])]
            acc["talks"] += 1
            if answer[0] == 45:
                self.send(skill_event(45, answer[1]))
            elif answer[0] == 44:
                self.send(Out(44).utf(answer[1]).utf(answer[2]))
            else:
                self.send(Out(answer[0]).utf(answer[1]))
        else:
            self.send(Out(19))

    def on7(self, text):
        if self.account["text"]:
            self.send(Out(40).utf(self.account["name"]).utf(text))
            self.send(Out(40).utf("Лиса").utf("привет!"))
        else:
            self.send(Out(11).int(203).utf(":)1" if text.startswith(":)") else "привет!"))

    def on8(self, name, text):
        self.send(Out(12).utf(name).utf("и тебе привет!"))

    def on10(self, shop, iid, count):
        price = ITEMS[iid][4] * count
        if self.account["gold"] >= price:
            self.account["gold"] -= price
            self.send(Out(21).int(self.account["gold"]).bool(False))
            self.give(iid, count)

    def on11(self, shop, iid, count):
        if self.take(iid, count):
            self.account["gold"] += ITEMS[iid][4] // 3 * count
            self.send(Out(21).int(self.account["gold"]).bool(False))

    def on12(self, iid, name):
        self.take(iid)

    def on13(self, iid):
        self.take(iid)

    def on14(self, iid):
        extra = ITEMS[iid][5]
        if extra and self.take(iid):
            code = extra[3] + 11
            if code not in self.account["skills"]:
                self.account["skills"].append(code)
            self.send(skill_event(22, code).bool(False))

    def on16(self, giver, iid):
        if iid in REWARDS:
            self.give(iid, 1)
            self.account["exp"] += 50
            self.send(exp_event(self.account, False))

    def on17(self, blob):
        self.account["blob"] = blob

    def on21(self):
        self.account["text"] = True
        self.send(Out(40).utf("Лиса").utf("Всем привет!"))
        self.send(Out(40).utf("Стражник").utf("|"))

    def on22(self):
        self.account["text"] = False


def spawn_event(actor):
    aid, kind, type_, x, y, name, flags, level = actor
    out = Out(3).int(aid).byte(kind).short(x).short(y).utf(name).long(-1).short(type_).byte(level)
    if kind == 1:
        for v in flags:
            out.byte(v)
        return out
    return out.int(flags).byte(100).byte(100).int(0)


def item_event(type_, iid, count):
    name, stats, itype, tier, price, extra = ITEMS[iid]
    out = Out(type_).int(iid).utf(name)
    for v in stats:
        out.short(v)
    out.bool(extra is not None)
    if extra:
        out.short(extra[0]).byte(extra[1]).utf(extra[2]).short(extra[3]).byte(extra[4]).byte(extra[5]).utf(extra[6])
    return out.byte(itype).byte(tier).int(price).byte(count)


def exp_event(acc, silent):
    return Out(17).byte(acc["level"]).long(acc["exp"]).byte(0).bool(silent)


def quest_event(progress, silent):
    return (Out(24).int(1).utf("Весть").utf("Староста: Отнеси весть торговцу на востоке деревни.")
            .utf("Весть").int(progress).int(1).int(70).bool(silent))


def skill_event(type_, code):
    name, text, active, amount, power, cost, duration, cooldown = SKILLS[code]
    return (Out(type_).short(code - 11).utf(name).utf(text).byte(1).bool(active).bool(code == 19).byte(code - 11)
            .byte(amount).short(power).short(cost).short(duration).short(cooldown).short(0).byte(10).byte(amount))

def stats_event(entity_id, stats):
    out = Out(15).int(entity_id)
    for v in stats:
        out.short(v)
    return out


def read_payload(src):
    """BattlePayload: code, then a unit's state (1), nothing (2) or sender and argument."""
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
        settings[key] = value if key == "url" else int(value)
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
