#!/usr/bin/env python3
"""Stand-in for the provider's customer API server and for the speed-test server.

Used for local runs and tests of the customer app; it is not the provider's real server. It serves
the calls that the app makes from in-memory state seeded from a JSON file (see
stubs/README.md), plus a tiny speed-test server (GET /__down, POST /__up). Standard library only.

    python3 stubs/server.py SEED.json [--host 127.0.0.1] [--api-port 8080] [--speed-port 8081]

Port 0 picks a free port. Once both servers listen, one line goes to stdout:
    api=http://127.0.0.1:PORT speed=http://127.0.0.1:PORT
"""
import argparse
import datetime as dt
import json
import re
import secrets
import signal
import sys
import threading
import time
from decimal import ROUND_HALF_UP, Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MAX_DOWN = 500 * 1000 * 1000       # largest /__down answer
CHECK_GAP = 5.0                    # seconds a customer must wait between two /api/connection checks
UTC = dt.timezone.utc
TIME_KEYS = {"created_at", "replied_at", "date", "from", "to", "expires_at"}
RELATIVE = re.compile(r"^([+-])(?:(\d+)d)?(?:(\d+)h)?(?:(\d+)m)?$")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


# ------------------------------------------------------------------ small helpers

def now():
    return dt.datetime.now(UTC).replace(microsecond=0)


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_iso(s):
    try:
        return dt.datetime.strptime(s, "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=UTC)
    except (TypeError, ValueError):
        return None


def resolve_times(obj, base):
    """Turns seed times such as "-3d", "+20d", "-1d2h30m" or "now" into ISO stamps from `base`."""
    items = obj.items() if isinstance(obj, dict) else enumerate(obj) if isinstance(obj, list) else ()
    for k, v in list(items):
        m = RELATIVE.match(v) if k in TIME_KEYS and isinstance(v, str) and len(v) > 1 else None
        if m:
            d, h, mi = (int(x or 0) for x in m.group(2, 3, 4))
            delta = dt.timedelta(days=d, hours=h, minutes=mi)
            obj[k] = iso(base + delta if m.group(1) == "+" else base - delta)
        elif k in TIME_KEYS and v == "now":
            obj[k] = iso(base)
        else:
            resolve_times(v, base)


def to_minor(value):
    """An amount (number, or string like "1,500.50") in minor units; None when unreadable."""
    if isinstance(value, bool) or value is None:
        return None
    try:
        d = Decimal(str(value).replace(",", "").strip())
    except InvalidOperation:
        return None
    return int((d * 100).quantize(Decimal(1), rounding=ROUND_HALF_UP)) if d.is_finite() else None


def money(minor):
    return "%s%d.%02d" % ("-" if minor < 0 else "", abs(minor) // 100, abs(minor) % 100)


def text(body, key):
    v = body.get(key)
    return "" if v is None else (v if isinstance(v, str) else str(v)).strip()


def int_arg(query, key, default, lo, hi):
    try:
        return max(lo, min(hi, int(query.get(key, default))))
    except (TypeError, ValueError):
        return default


def newest(items, key="created_at"):
    return sorted(items, key=lambda o: (o.get(key) or "", o.get("id") or 0), reverse=True)


def multipart_part(body, content_type, name):
    """The bytes of the form part called `name` in a multipart/form-data body, or None."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not content_type.lower().startswith("multipart/form-data") or not m:
        return None
    for part in body.split(b"--" + m.group(1).encode("latin-1"))[1:]:
        if part.startswith(b"--"):           # the closing delimiter
            break
        head, sep, data = part[2:].partition(b"\r\n\r\n")
        for line in head.decode("latin-1").split("\r\n") if sep else ():
            key, _, val = line.partition(":")
            found = re.search(r'(?:^|;)\s*name="?([^";]*)"?', val.strip())
            if key.strip().lower() == "content-disposition" and found and found.group(1) == name:
                return data[:-2] if data.endswith(b"\r\n") else data
    return None


def pdf_document(title, lines):
    """A one-page PDF: a title and lines of Helvetica text, with exact xref byte offsets."""
    def esc(s):
        s = s.encode("latin-1", "replace").decode("latin-1")
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    content = "BT\n/F1 18 Tf 72 770 Td (%s) Tj\n/F1 12 Tf 0 -32 Td 18 TL\n" % esc(title)
    stream = (content + "".join("(%s) Tj T*\n" % esc(line) for line in lines) + "ET").encode("latin-1")
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
        b"/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
    ]
    out, offsets = bytearray(b"%PDF-1.4\n%\xe2\xe3\xcf\xd3\n"), []
    for number, obj in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % number + obj + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % off for off in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return bytes(out)


# ------------------------------------------------------------------ state and API calls

class State:
    KINDS = ("transactions", "payments", "deposits", "renewal_requests", "inbox", "tickets")

    def __init__(self, seed):
        resolve_times(seed, now())
        self.lock = threading.RLock()      # every API call runs under it
        self.currency = seed.get("currency", "KES")
        self.payment_methods = seed.get("payment_methods", [])
        self.support = seed.get("support", {"phone": None, "whatsapp": None, "hours": None})
        self.announcements = seed.get("announcements", [])
        self.plans, self.prices = [], {}
        for p in seed.get("plans", []):
            self.prices[int(p["id"])] = minor = to_minor(p.get("price")) or 0
            self.plans.append({"id": int(p["id"]), "name": p["name"], "days": int(p["days"]),
                               "price": money(minor), "speed": p.get("speed"), "faqs": p.get("faqs", [])})
        self.customers = {c["username"]: self.load_customer(c) for c in seed.get("customers", [])}
        self.tokens, self.proofs, self.last_check, self.next_ids = {}, {}, {}, {}
        for kind in self.KINDS + ("announcements",):   # ids are unique per kind across customers
            pool = self.announcements if kind == "announcements" else \
                [o for c in self.customers.values() for o in c[kind]]
            self.next_ids[kind] = max([o.get("id") or 0 for o in pool] + [0]) + 1
            for o in pool:
                o["id"] = o.get("id") or self.new_id(kind)

    def load_customer(self, s):
        svc = {"name": None, "plan": None, "status": None, "expires_at": None, "data_used_bytes": 0,
               "phone": None, "address": None, **(s.get("service") or {})}
        auto = s.get("auto_renew")
        c = {"username": s["username"], "password": s["password"], "type": s.get("type", "pppoe"),
             "needs_setup": bool(s.get("needs_setup")), "service": svc,
             "router": s.get("router") or {"name": None}, "network": s.get("network") or {"online": True},
             "features": {"wallet": True, "renewals": True, "mac_reset": True, **(s.get("features") or {})},
             "can_reset_mac": bool(s.get("can_reset_mac")), "support": s.get("support"),
             "auto_renew": auto.get("package_id") if isinstance(auto, dict) else auto,
             "balance": to_minor(s.get("balance", 0)) or 0, "devices": s.get("devices", []),
             "usage_daily": [(u["bytes_in"], u["bytes_out"]) if isinstance(u, dict) else tuple(u)
                             for u in s.get("usage_daily", [])]}
        defaults = {"renewal_requests": {"status": "pending", "plan": None, "note": None,
                                         "decision_note": None, "amount": None},
                    "deposits": {"currency": self.currency, "status": "pending", "has_proof": False},
                    "inbox": {"read": False}, "tickets": {"reply": None, "replied_at": None, "status": "open"}}
        for kind in self.KINDS:
            c[kind] = [{**defaults.get(kind, {}), **o} for o in s.get(kind, [])]
            for o in c[kind]:
                if o.get("amount") is not None:
                    o["amount"] = money(to_minor(o["amount"]) or 0)
        return c

    def new_id(self, kind):
        self.next_ids[kind] += 1
        return self.next_ids[kind] - 1

    def add(self, c, kind, **fields):
        item = {"id": self.new_id(kind), **fields}
        c[kind].append(item)
        return item

    def notify(self, c, kind, title, body):
        self.add(c, "inbox", type=kind, title=title, body=body, created_at=iso(now()), read=False)

    def plan(self, plan_id):
        try:
            return next((p for p in self.plans if p["id"] == int(plan_id)), None)
        except (TypeError, ValueError):
            return None

    def cash(self, minor):
        return "%s %s" % (self.currency, money(minor))

    def account(self, c):
        svc = dict(c["service"])
        exp = parse_iso(svc.get("expires_at"))
        if svc.get("status") == "active" and exp and exp <= now():
            svc["status"] = "expired"
        auto = self.plan(c["auto_renew"]) if c["auto_renew"] is not None else None
        return {"username": c["username"], "type": c["type"], "needs_setup": c["needs_setup"],
                "service": svc, "router": c["router"], "network": c["network"], "features": c["features"],
                "can_reset_mac": c["can_reset_mac"],
                "has_pending_renewal": any(r["status"] == "pending" for r in c["renewal_requests"]),
                "support": c["support"] or self.support,
                "auto_renew": {"package_id": auto["id"], "name": auto["name"]} if auto else None}

    def usage(self, c, days):
        if c["type"] != "pppoe":
            return {"daily": [], "total_bytes": c["service"]["data_used_bytes"]}
        seeded, today, daily = c["usage_daily"] or [(0, 0)], now().date(), []
        for i in range(days):   # oldest first, ending today; the seed's values repeat for long ranges
            b_in, b_out = seeded[(len(seeded) - days + i) % len(seeded)]
            daily.append({"date": (today - dt.timedelta(days=days - 1 - i)).isoformat(),
                          "total": b_in + b_out, "bytes_in": b_in, "bytes_out": b_out})
        return {"daily": daily, "total_bytes": sum(d["total"] for d in daily)}

    def need(self, c, *features):
        if not all(c["features"].get(f, True) for f in features):
            raise ApiError(422, "This is turned off on your network. Contact your provider.")

    def own(self, items, item_id, what):
        found = next((o for o in items if o["id"] == int(item_id)), None)
        if found is None:
            raise ApiError(404, what + " not found.")
        return found

    def listing(self, req):
        """Every paged list: newest first, ?page=N&per_page=M (defaults 1 and 25)."""
        kind, key, sort_key = LISTS[req.path]
        items = self.announcements if kind == "announcements" else req.cust[kind]
        page, per = int_arg(req.query, "page", 1, 1, 10 ** 6), int_arg(req.query, "per_page", 25, 1, 100)
        rows, start = newest(items, sort_key), (page - 1) * per
        return 200, {key: rows[start:start + per], "meta": {
            "has_more": len(rows) > start + per, "page": page, "per_page": per, "total": len(rows)}}

    # --- sign-in and account

    def login(self, req):
        c = self.customers.get(text(req.json, "username"))
        if c is None or req.json.get("password") != c["password"]:
            raise ApiError(422, "Wrong username or password.")
        token = secrets.token_hex(24)
        self.tokens[token] = c
        return 200, {"token": token, "account": self.account(c)}

    def credentials(self, req):
        c, user, password = req.cust, text(req.json, "username"), req.json.get("password")
        if len(user) < 3 or any(ch.isspace() for ch in user):
            raise ApiError(422, "Pick a username of at least 3 characters, without spaces.")
        if not isinstance(password, str) or len(password) < 6:
            raise ApiError(422, "Use at least 6 characters for your password.")
        if any(o is not c and name.lower() == user.lower() for name, o in self.customers.items()):
            raise ApiError(422, "That username is taken. Try another.")
        del self.customers[c["username"]]
        c.update(username=user, password=password, needs_setup=False)
        self.customers[user] = c
        return 200, {"account": self.account(c)}

    def me(self, req):
        return 200, {"account": self.account(req.cust)}

    def profile(self, req):
        for key in ("phone", "address"):
            if key in req.json:
                req.cust["service"][key] = text(req.json, key) or None
        return 200, {"account": self.account(req.cust)}

    def password(self, req):
        c, new = req.cust, req.json.get("password")
        if req.json.get("current_password") != c["password"]:
            raise ApiError(422, "Your current password is not right.")
        if not isinstance(new, str) or len(new) < 6:
            raise ApiError(422, "Use at least 6 characters for your new password.")
        c["password"] = new
        return 200, {"message": "Password changed."}

    def home(self, req):
        c = req.cust
        return 200, {
            "account": self.account(c),
            "wallet": {"currency": self.currency, "balance": money(c["balance"]), "balance_minor": c["balance"]},
            "counts": {"unread_inbox": sum(1 for m in c["inbox"] if not m["read"]),
                       "pending_renewals": sum(1 for r in c["renewal_requests"] if r["status"] == "pending")},
            "latest_announcement_id": max([a["id"] for a in self.announcements] + [0]),
            "announcements": newest(self.announcements)[:3],
            "usage": self.usage(c, 7),
            "recent_transactions": newest(c["transactions"])[:5]}

    # --- packages and renewals

    def plans_list(self, req):
        return 200, {"plans": self.plans}

    def purchase(self, req):
        c, plan = req.cust, self.plan(req.json.get("plan_id"))
        self.need(c, "wallet", "renewals")
        if plan is None:
            raise ApiError(422, "Choose a package.")
        price = self.prices[plan["id"]]
        if c["balance"] < price:
            raise ApiError(422, "Your balance is too low for %s. Add money first." % plan["name"])
        c["balance"] -= price
        svc, stamp = c["service"], now()
        start = max(stamp, parse_iso(svc.get("expires_at")) or stamp)
        end = start + dt.timedelta(days=plan["days"])
        svc.update(plan=plan["name"], status="active", expires_at=iso(end))
        self.add(c, "transactions", type="debit", description="Renewed " + plan["name"],
                 amount=money(price), created_at=iso(stamp))
        self.add(c, "payments", amount=money(price), days=plan["days"], **{"from": iso(start)},
                 to=iso(end), date=iso(stamp), note=plan["name"] + " · paid from wallet")
        done = "%s is active until %s." % (plan["name"], end.strftime("%d %b %Y"))
        self.notify(c, "wallet_renewed", "Package renewed", done)
        return 200, {"message": done, "account": self.account(c)}

    def request_create(self, req):
        c, plan, note = req.cust, None, text(req.json, "note") or None
        self.need(c, "renewals")
        if req.json.get("plan_id") is not None:
            plan = self.plan(req.json["plan_id"])
            if plan is None:
                raise ApiError(422, "Choose a package.")
        request = self.add(c, "renewal_requests", status="pending",
                           plan={"name": plan["name"]} if plan else None, note=note, decision_note=None,
                           amount=plan["price"] if plan else None, created_at=iso(now()))
        return 200, {"request": request}

    def request_cancel(self, req, request_id):
        r = self.own(req.cust["renewal_requests"], request_id, "Request")
        if r["status"] != "pending":
            raise ApiError(422, "Only a pending request can be cancelled.")
        r["status"] = "cancelled"
        return 200, {"message": "Request cancelled."}

    def auto_renew(self, req):
        c, pid = req.cust, req.json.get("package_id")
        if pid is not None:
            self.need(c, "wallet", "renewals")
            plan = self.plan(pid)
            if plan is None:
                raise ApiError(422, "Choose a package.")
            pid = plan["id"]
        c["auto_renew"] = pid
        return 200, {"account": self.account(c)}

    # --- wallet

    def wallet(self, req):
        c = req.cust
        return 200, {"currency": self.currency, "balance": money(c["balance"]), "balance_minor": c["balance"],
                     "payment_methods": self.payment_methods, "transactions": newest(c["transactions"])[:10]}

    def transfer(self, req):
        c, to, amount = req.cust, text(req.json, "to_username"), to_minor(req.json.get("amount"))
        note = text(req.json, "note")
        self.need(c, "wallet")
        dest = self.customers.get(to)
        if dest is None:
            raise ApiError(422, "No customer is called “%s”." % to if to else "Enter who to send to.")
        if dest is c:
            raise ApiError(422, "You can't send money to yourself.")
        if amount is None or amount <= 0:
            raise ApiError(422, "Enter an amount above zero.")
        if amount > c["balance"]:
            raise ApiError(422, "Your balance is too low to send %s." % self.cash(amount))
        c["balance"] -= amount
        dest["balance"] += amount
        stamp, suffix = iso(now()), (" · " + note if note else "")
        self.add(c, "transactions", type="debit", description="Sent to " + to + suffix,
                 amount=money(amount), created_at=stamp)
        self.add(dest, "transactions", type="credit", description="From " + c["username"] + suffix,
                 amount=money(amount), created_at=stamp)
        self.notify(dest, "payment_added", "Money received",
                    "%s sent you %s.%s" % (c["username"], self.cash(amount), " " + note if note else ""))
        return 200, {"message": "Sent %s to %s." % (self.cash(amount), to)}

    def deposit_create(self, req):
        c, amount = req.cust, to_minor(req.json.get("amount"))
        method, reference = text(req.json, "method"), text(req.json, "reference")
        self.need(c, "wallet")
        if amount is None or amount <= 0:
            raise ApiError(422, "Enter an amount above zero.")
        if not method:
            raise ApiError(422, "Choose how you paid.")
        if not reference:
            raise ApiError(422, "Enter the payment's reference.")
        deposit = self.add(c, "deposits", method=method, reference=reference, amount=money(amount),
                           currency=self.currency, status="pending", created_at=iso(now()), has_proof=False)
        return 201, {"deposit": deposit}

    def deposit_proof(self, req, deposit_id):
        d = self.own(req.cust["deposits"], deposit_id, "Deposit")
        data = multipart_part(req.raw, req.headers.get("Content-Type", ""), "proof")
        if not data:
            raise ApiError(422, 'Attach a picture of the payment as the multipart part "proof".')
        self.proofs[d["id"]] = data
        d["has_proof"] = True
        return 200, {"message": "Proof attached. Your provider will check it shortly."}

    def deposit_slip(self, req, deposit_id):
        d = self.own(req.cust["deposits"], deposit_id, "Deposit")
        return 200, pdf_document("Payment slip", [
            "Deposit: #%d" % d["id"], "Customer: " + req.cust["username"], "Method: " + d["method"],
            "Reference: " + d["reference"], "Amount: %s %s" % (d["currency"], d["amount"]),
            "Status: " + d["status"], "Date: " + (d.get("created_at") or "")])

    # --- usage and devices

    def usage_call(self, req):
        return 200, self.usage(req.cust, int_arg(req.query, "days", 7, 1, 366))

    def connection(self, req):
        c, t = req.cust, time.monotonic()
        if t - self.last_check.get(id(c), -CHECK_GAP) < CHECK_GAP:
            raise ApiError(429, "Checked too often.")
        self.last_check[id(c)] = t
        # An offline network's equipment does not answer, so no devices can be listed.
        online = c["network"].get("online", True)
        return 200, {"devices": c["devices"] if online else [], "unreachable": not online}

    def mac_reset(self, req):
        if not req.cust["can_reset_mac"]:
            raise ApiError(422, "Resetting the device address is not available on your account.")
        self.last_check.pop(id(req.cust), None)   # the app checks the devices again straight after
        return 200, {"message": "Done. Connect your new device and it will be registered."}

    # --- inbox and support

    def inbox_read(self, req):
        for m in req.cust["inbox"]:
            m["read"] = True
        return 200, {"message": "All read."}

    def ticket_create(self, req):
        subject, message = text(req.json, "subject") or "General", text(req.json, "message")
        if not message:
            raise ApiError(422, "Write a message for support.")
        ticket = self.add(req.cust, "tickets", subject=subject, message=message, reply=None,
                          replied_at=None, status="open", created_at=iso(now()))
        return 200, {"message": "Sent. Support will reply here.", "ticket": ticket}


# GET path of a paged list -> (list in the state, key of the answer, field sorted newest first)
LISTS = {
    "/api/wallet/transactions": ("transactions", "transactions", "created_at"),
    "/api/wallet/deposits": ("deposits", "deposits", "created_at"),
    "/api/payments": ("payments", "payments", "date"),
    "/api/renewal-requests": ("renewal_requests", "requests", "created_at"),
    "/api/inbox": ("inbox", "messages", "created_at"),
    "/api/announcements": ("announcements", "announcements", "created_at"),
    "/api/support": ("tickets", "tickets", "created_at"),
}

# (method, path, State method); every call but login needs a bearer token.
ROUTES = [(m, re.compile(p + "$"), f) for m, p, f in [("GET", p, "listing") for p in LISTS] + [
    ("POST", r"/api/login", "login"),
    ("POST", r"/api/credentials", "credentials"),
    ("GET", r"/api/home", "home"),
    ("GET", r"/api/me", "me"),
    ("PUT", r"/api/profile", "profile"),
    ("PUT", r"/api/password", "password"),
    ("GET", r"/api/plans", "plans_list"),
    ("POST", r"/api/wallet/purchase", "purchase"),
    ("POST", r"/api/renewal-requests", "request_create"),
    ("POST", r"/api/renewal-requests/(\d+)/cancel", "request_cancel"),
    ("PUT", r"/api/auto-renew", "auto_renew"),
    ("GET", r"/api/wallet", "wallet"),
    ("POST", r"/api/wallet/transfer", "transfer"),
    ("POST", r"/api/wallet/deposits", "deposit_create"),
    ("POST", r"/api/wallet/deposits/(\d+)/proof", "deposit_proof"),
    ("GET", r"/api/wallet/deposits/(\d+)/slip", "deposit_slip"),
    ("GET", r"/api/usage", "usage_call"),
    ("GET", r"/api/connection", "connection"),
    ("POST", r"/api/mac-reset", "mac_reset"),
    ("POST", r"/api/inbox/read", "inbox_read"),
    ("POST", r"/api/support", "ticket_create"),
]]


# ------------------------------------------------------------------ HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stub/1"

    def log_message(self, fmt, *args):
        pass

    def send(self, status, data, content_type="application/json; charset=utf-8", headers=()):
        self.send_response(status)
        for k, v in [("Content-Type", content_type), ("Content-Length", str(len(data))), *headers]:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        url = urlsplit(self.path)
        self.handle_call(url.path.rstrip("/") or "/", {k: v[0] for k, v in parse_qs(url.query).items()})

    do_POST = do_PUT = do_GET


class ApiHandler(Handler):
    def handle_call(self, path, query):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        method = self.command
        route = next(((rx.match(path), f) for m, rx, f in ROUTES if m == method and rx.match(path)), None)
        if route is None:
            return self.send_json(404, {"message": "Not found."})
        state, headers = self.server.state, ()
        req = argparse.Namespace(raw=raw, headers=self.headers, cust=None, json={}, path=path, query=query)
        try:
            with state.lock:
                if route[1] != "login":
                    auth = self.headers.get("Authorization", "")
                    req.cust = state.tokens.get(auth[7:].strip()) if auth[:7].lower() == "bearer " else None
                    if req.cust is None:
                        raise ApiError(401, "Unauthenticated.")
                ctype = self.headers.get("Content-Type", "application/json").lower()
                if method != "GET" and raw.strip() and "json" in ctype:
                    req.json = json.loads(raw.decode("utf-8"))
                status, answer = getattr(state, route[1])(req, *route[0].groups())
                if isinstance(answer, bytes):       # the slip
                    data, ctype = answer, "application/pdf"
                    headers = [("Content-Disposition", 'inline; filename="payment-slip-%s.pdf"'
                                % route[0].group(1))]
                else:
                    data, ctype = json.dumps(answer, ensure_ascii=False).encode("utf-8"), None
        except ApiError as e:
            status, data, ctype = e.status, json.dumps({"message": e.message}).encode("utf-8"), None
        except Exception as e:  # a bug in the stand-in: answer 500 and say what broke on stderr
            print("stub error on %s %s: %r" % (self.command, self.path, e), file=sys.stderr, flush=True)
            status, data, ctype = 500, b'{"message": "Server error."}', None
        self.send(status, data, ctype or "application/json; charset=utf-8", headers)


class SpeedHandler(Handler):
    def handle_call(self, path, query):
        try:
            if path == "/__down" and self.command == "GET":
                n = int_arg(query, "bytes", 0, 0, MAX_DOWN)
                self.send_response(200)
                for k, v in [("Content-Type", "application/octet-stream"), ("Content-Length", str(n)),
                             ("Cache-Control", "no-store")]:
                    self.send_header(k, v)
                self.end_headers()
                chunk = b"\0" * 65536
                while n > 0:
                    self.wfile.write(chunk[:min(n, len(chunk))])
                    n -= min(n, len(chunk))
            elif path == "/__up" and self.command == "POST":
                received, left = 0, int(self.headers.get("Content-Length") or 0)
                while left > 0:
                    got = self.rfile.read(min(left, 65536))
                    if not got:
                        raise ConnectionError("upload cut short")
                    received, left = received + len(got), left - len(got)
                self.send_json(200, {"received": received})
            else:
                self.close_connection = True
                self.send_json(404, {"message": "Not found."})
        except (ConnectionError, TimeoutError, ValueError):
            self.close_connection = True    # the client went away mid-transfer; nothing to answer


class Server(ThreadingHTTPServer):
    request_queue_size = 128    # the default 5 resets connections when the app sends a burst of calls


def serve(host, port, handler, state=None):
    server = Server((host, port), handler)
    server.daemon_threads, server.state = True, state
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


def main():
    ap = argparse.ArgumentParser(description="Stand-in customer API and speed-test servers.")
    ap.add_argument("seed", help="seed JSON file (see stubs/README.md)")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--api-port", type=int, default=8080, help="0 picks a free port")
    ap.add_argument("--speed-port", type=int, default=8081, help="0 picks a free port")
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        state = State(json.load(f))
    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: stop.set())
    api = serve(args.host, args.api_port, ApiHandler, state)
    speed = serve(args.host, args.speed_port, SpeedHandler)
    shown = "127.0.0.1" if args.host in ("", "0.0.0.0", "::") else args.host
    print("api=http://%s:%d speed=http://%s:%d" % (shown, api.server_address[1], shown, speed.server_address[1]),
          flush=True)
    while not stop.wait(0.5):
        pass
    for server in (api, speed):
        server.shutdown()
        server.server_close()


if __name__ == "__main__":
    main()
