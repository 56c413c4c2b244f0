#!/usr/bin/env python3
"""Token stand-in: the platform's sign-in service is not part of this project.

Mints an HS256 JWT signed with the gateway's jwt.secret, carrying the claims AuthGlobalFilter reads.
  python3 stubs/token/mint_token.py userId=u1001 account=zhangsan realName=张三 userType=DOCTOR
Options: --secret KEY (default: $JWT_SECRET, else the gateway's default), --ttl SECONDS (default 3600),
--expired (an already expired token). Other claims: orgId orgName orgCode deptId deptName deptCode titleLevel.
"""
import argparse, base64, hashlib, hmac, json, os, time

DEFAULT_SECRET = "med-gateway-local-jwt-secret-0123456789abcdef"


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def mint(claims, secret, ttl):
    header = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = dict(claims, iat=int(time.time()), exp=int(time.time()) + ttl)
    payload = b64(json.dumps(body, ensure_ascii=False).encode("utf-8"))
    signature = hmac.new(secret.encode("utf-8"), f"{header}.{payload}".encode(), hashlib.sha256).digest()
    return f"{header}.{payload}.{b64(signature)}"


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("claims", nargs="*", help="name=value")
    parser.add_argument("--secret", default=os.environ.get("JWT_SECRET", DEFAULT_SECRET))
    parser.add_argument("--ttl", type=int, default=3600)
    parser.add_argument("--expired", action="store_true")
    args = parser.parse_args()
    claims = dict(c.split("=", 1) for c in args.claims)
    print(mint(claims, args.secret, -60 if args.expired else args.ttl))
