#!/usr/bin/env python3
"""Stand-in for the 晒物 app's backend.

Python 3 standard library only. Listens on 127.0.0.1:80; stubs/hosts maps every host name the app
uses to this address. Everything lives in memory, seeded from seed.json (categories, banners,
announcements). Stored uploads and the seeded files (files/) are served under /file/.
Answers are HTTP 200 with {"code": 0, "msg": ..., "data": ...}; an error has another code and msg.
"""
import base64
import binascii
import json
import os
import random
import re
import secrets
import threading
import time
from email.parser import BytesParser
from email.policy import HTTP
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, 'files')
BASE = 'http://app.example'
COOKIE = 'SWSESSION'
TYPES = {'.png': 'image/png', '.jpg': 'image/jpeg', '.html': 'text/html; charset=utf-8'}
LOCK = threading.Lock()


class Err(Exception):
    def __init__(self, msg, code=1):
        Exception.__init__(self, msg)
        self.msg, self.code = msg, code


def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')


def tf(b):
    return 'true' if b else 'false'


class Store:
    def __init__(self, seed):
        self.n = 0
        self.users, self.sessions, self.codes, self.files = {}, {}, {}, {}
        self.posts, self.tags, self.goods = {}, {}, {}
        self.follows, self.likes, self.comments, self.transfers, self.notices = [], [], [], [], []
        self.classes = {c['id']: c for c in seed['categories']}
        self.banners = seed['banners']
        for a in seed['announcements']:
            self.notify('7', None, None, '', a['text'], a.get('announceUrl', ''), a.get('time'))

    def nid(self):
        self.n += 1
        return str(self.n)

    def save_file(self, folder, data, ext='.jpg'):
        name = '%s/%s%s' % (folder, self.nid(), ext)
        self.files[name] = data
        return '%s/file/%s' % (BASE, name)

    def notify(self, type_, frm, to, content_id, text, url='', t=None):
        if frm is not None and frm == to:
            return
        self.notices.append({'id': self.nid(), 'type': type_, 'from': frm, 'to': to,
                             'toContentId': content_id or '', 'announceUrl': url, 'text': text,
                             'time': t or now()})

    # --- lookups -------------------------------------------------------------------------------
    def user(self, uid):
        u = self.users.get(uid)
        if u is None:
            raise Err('用户不存在')
        return u

    def post(self, pid):
        p = self.posts.get(pid)
        if p is None or p['deleted']:
            raise Err('文章不存在或者已删除')
        return p

    def live(self, pid):
        return pid in self.posts and not self.posts[pid]['deleted']

    def followed_ids(self, uid):
        return [f['followedId'] for f in self.follows if f['userId'] == uid]

    def follower_ids(self, uid):
        return [f['userId'] for f in self.follows if f['followedId'] == uid]

    def likers(self, pid):
        return [l['uid'] for l in self.likes if l['post'] == pid]

    def post_comments(self, pid):
        return [c for c in self.comments if c['post'] == pid]

    def user_posts(self, uid):
        return [p for p in self.posts.values() if p['uid'] == uid and not p['deleted']]

    # --- JSON objects --------------------------------------------------------------------------
    def user_json(self, u, me):
        own = sorted(self.user_posts(u['id']), key=seq, reverse=True)
        return {'id': u['id'], 'username': u['username'], 'nickname': u['nickname'],
                'avatarImage': u['avatarImage'], 'introduce': u['introduce'], 'sex': u['sex'],
                'isFollowed': tf(me is not None and u['id'] in self.followed_ids(me)),
                'thumbupCount': str(sum(len(self.likers(p['id'])) for p in own)),
                'location': next((p['location'] for p in own if p['location']), '')}

    def comment_json(self, c, me):
        return {'id': c['id'], 'user': self.user_json(self.users[c['uid']], me),
                'content': c['content'], 'time': c['time']}

    def post_json(self, p, me, detail=False, transfer=None):
        author = self.users[p['uid']]
        likers = self.likers(p['id'])
        d = {'id': p['id'], 'user': self.user_json(author, me), 'title': p['title'],
             'content': p['content'], 'time': p['time'], 'grade': p['grade'],
             'classEntity': self.classes.get(p['classid']),
             'photos': [{'url': url} for url in p['photos']],
             'tags': [self.tags[t] for t in p['tags']],
             'goodses': [self.goods[g] for g in p['goods']],
             'location': p['location'], 'thumbupCount': str(len(likers)),
             'commentCount': str(len(self.post_comments(p['id']))),
             'isThumbuped': tf(me in likers),
             'isFollowed': tf(me is not None and p['uid'] in self.followed_ids(me)),
             'isTransfer': 'false'}
        if transfer:
            tu = self.users[transfer['uid']]
            d.update(isTransfer='true', tNickname=tu['nickname'] or tu['username'],
                     tAvatarImage=tu['avatarImage'], tTransferText=transfer['text'])
        if detail:
            d['thumbupers'] = [self.user_json(self.users[uid], me) for uid in reversed(likers)]
            d['comments'] = [self.comment_json(c, me) for c in reversed(self.post_comments(p['id']))]
        return d

    def notice_json(self, n, me):
        frm = self.users.get(n['from'])
        return {'id': n['id'], 'type': n['type'], 'fromUser': frm and self.user_json(frm, me),
                'toContentId': n['toContentId'], 'announceUrl': n['announceUrl'],
                'text': n['text'], 'time': n['time']}

    def entries(self, uids):
        """Posts and reposts by the given users, newest first, as (seq, post, transfer or None)."""
        out = [(seq(p), p, None) for p in self.posts.values()
               if p['uid'] in uids and not p['deleted']]
        out += [(seq(t), self.posts[t['post']], t) for t in self.transfers
                if t['uid'] in uids and self.live(t['post'])]
        return sorted(out, key=lambda e: e[0], reverse=True)


def seq(o):
    return int(o['id'])


def name_of(u):
    return u['nickname'] or u['username']


S = None  # the Store, made in main()
ROUTES = []


def route(method, pattern, login=False):
    def deco(f):
        ROUTES.append((method, re.compile('^' + pattern + '$'), login, f))
        return f
    return deco


class Req:
    """One call: the session user (me), the form fields (f) and the session to set (token)."""
    def __init__(self, me, form, session):
        self.me, self.f, self.session, self.token = me, form, session, None

    def arg(self, name, default=''):
        return self.f.get(name, default)

    def start_session(self, u):
        self.token = secrets.token_hex(16)
        S.sessions[self.token] = u['id']
        return S.user_json(u, u['id'])


def posts_json(r, posts):
    return [S.post_json(p, r.me) for p in posts]


def newest(posts):
    return sorted(posts, key=seq, reverse=True)


# --- users ---------------------------------------------------------------------------------------
@route('POST', '/api/user/sendVerificationCode')
def send_code(r):
    mobile = r.arg('mobile').strip()
    if not mobile:
        raise Err('请输入手机号')
    S.codes[mobile] = '%06d' % random.randint(0, 999999)
    return '验证码已发送'


@route('GET', '/sms/([^/]+)')
def sms(r, mobile):
    if mobile not in S.codes:
        raise Err('没有发给该手机号的验证码')
    return S.codes[mobile]


def new_user(**kw):
    u = dict(id=S.nid(), username='', nickname='', avatarImage='', introduce='', sex='0',
             psw='', regType='', openid='')
    u.update(kw)
    S.users[u['id']] = u
    return u


@route('POST', '/api/user/registerWithVerificationCode')
def register(r):
    mobile, psw, code = r.arg('mobile').strip(), r.arg('password'), r.arg('code').strip()
    if not mobile or not psw:
        raise Err('请输入手机号和密码')
    if any(u['username'] == mobile for u in S.users.values()):
        raise Err('该手机号已注册')
    if not code or S.codes.get(mobile) != code:
        raise Err('验证码错误')
    del S.codes[mobile]
    new_user(username=mobile, psw=psw.lower())
    return '注册成功'


@route('POST', '/api/user/login')
def login(r):
    mobile, psw = r.arg('mobile').strip(), r.arg('password').lower()
    for u in S.users.values():
        if u['username'] and u['username'] == mobile and u['psw'] == psw:
            return r.start_session(u)
    raise Err('手机号或密码错误')


def third_party_user(r):
    reg, openid = r.arg('regType'), r.arg('openid')
    if not reg or not openid:
        raise Err('缺少第三方账号信息')
    return next((u for u in S.users.values() if u['regType'] == reg and u['openid'] == openid), None)


@route('POST', '/api/user/loginWithThirdPart')
def login_third_part(r):
    u = third_party_user(r) or new_user(
        regType=r.arg('regType'), openid=r.arg('openid'), nickname=r.arg('nickname'),
        avatarImage=r.arg('avatarImage'), sex=r.arg('sex', '0') or '0')
    return r.start_session(u)


@route('POST', '/api/user/autologin')
def autologin(r):
    u = third_party_user(r)
    if u is None:
        raise Err('用户不存在')
    return r.start_session(u)


@route('POST', '/api/user/logout')
def logout(r):
    S.sessions.pop(r.session, None)
    return '已退出'


@route('POST', '/api/user/updateUserInfo', login=True)
def update_user(r):
    u = S.users[r.me]
    for k in ('nickname', 'introduce', 'sex'):
        if k in r.f:
            u[k] = r.f[k]
    if r.arg('avatarImageBase64'):
        u['avatarImage'] = S.save_file('avatar', decode_image(r.arg('avatarImageBase64')))
    return S.user_json(u, r.me)


@route('GET', '/api/user/([^/]+)/count')
def count(r, uid):
    return {'swcount': str(len(S.user_posts(uid))),
            'xhcount': str(sum(1 for l in S.likes if l['uid'] == uid and S.live(l['post']))),
            'gzcount': str(len(S.followed_ids(uid))), 'fscount': str(len(S.follower_ids(uid)))}


def users_json(r, ids):
    return [S.user_json(S.users[i], r.me) for i in ids]


@route('GET', '/api/user/([^/]+)/followedUsers')
def followed_users(r, uid):
    return users_json(r, reversed(S.followed_ids(S.user(uid)['id'])))


@route('GET', '/api/user/([^/]+)/followers')
def followers(r, uid):
    return users_json(r, reversed(S.follower_ids(S.user(uid)['id'])))


@route('GET', '/api/user/hotfollowers')
def hot_followers(r):
    ids = [i for i in S.users if i != r.me]
    return users_json(r, sorted(ids, key=lambda i: (-len(S.follower_ids(i)), int(i))))


@route('POST', '/api/user/savefollow', login=True)
def save_follow(r):
    target = S.user(r.arg('followedid'))
    if target['id'] == r.me:
        raise Err('不能关注自己')
    f = next((f for f in S.follows if f['userId'] == r.me and f['followedId'] == target['id']), None)
    if f is None:
        f = {'id': S.nid(), 'userId': r.me, 'followedId': target['id']}
        S.follows.append(f)
        S.notify('3', r.me, target['id'], '', '%s 关注了你' % name_of(S.users[r.me]))
    return f


# --- categories, banners, tags, goods ------------------------------------------------------------
@route('GET', '/api/evaluation/banners')
def banners(r):
    return S.banners


@route('GET', '/api/class')
def classes(r):
    return list(S.classes.values())


@route('GET', '/api/tag/keyword/?([^/]*)')
def tags(r, kw):
    used = {}
    for p in S.posts.values():
        for t in ([] if p['deleted'] else p['tags']):
            used[t] = used.get(t, 0) + 1
    found = [t for t in S.tags.values() if kw in t['title']]
    return sorted(found, key=lambda t: (-used.get(t['id'], 0), int(t['id'])))


@route('POST', '/api/goods/save')
def save_goods(r):
    url = r.arg('goodsUrl').strip()
    parts = urlsplit(url)
    if parts.scheme not in ('http', 'https') or not parts.hostname:
        raise Err('请输入正确的商品链接')
    g = {'id': S.nid(), 'mallName': parts.hostname, 'oriUrl': url}
    S.goods[g['id']] = g
    return g


# --- posts ---------------------------------------------------------------------------------------
@route('GET', '/api/evaluation/type/hot')
def hot(r):
    live = [p for p in S.posts.values() if not p['deleted']]
    return posts_json(r, sorted(live, key=lambda p: (len(S.likers(p['id'])), seq(p)), reverse=True))


@route('GET', '/api/evaluation/type/latest')
def latest(r):
    return posts_json(r, newest(p for p in S.posts.values() if not p['deleted']))


def entries_json(r, uids):
    return [S.post_json(p, r.me, transfer=t) for _, p, t in S.entries(uids)]


@route('GET', '/api/evaluation/type/all', login=True)
def followed_feed(r):
    return entries_json(r, set(S.followed_ids(r.me)))


@route('GET', '/api/evaluation/class/([^/]+)')
def by_class(r, title):
    ids = [c['id'] for c in S.classes.values() if c['title'] == title]
    return posts_json(r, newest(p for p in S.posts.values() if not p['deleted'] and p['classid'] in ids))


@route('GET', '/api/evaluation/tag/([^/]+)')
def by_tag(r, title):
    ids = [t['id'] for t in S.tags.values() if t['title'] == title]
    return posts_json(r, newest(p for p in S.posts.values()
                                if not p['deleted'] and set(p['tags']) & set(ids)))


@route('GET', '/api/evaluation/user/([^/]+)/all')
def by_user(r, uid):
    return entries_json(r, {uid})


@route('GET', '/api/evaluation/user/([^/]+)/follow')
def liked_by(r, uid):
    liked = [l['post'] for l in sorted(S.likes, key=seq, reverse=True) if l['uid'] == uid]
    return posts_json(r, [S.posts[pid] for pid in liked if S.live(pid)])


def decode_image(text):
    try:
        data = base64.b64decode(text)
    except (binascii.Error, ValueError):
        raise Err('图片格式错误')
    if not data:
        raise Err('图片格式错误')
    return data


@route('POST', '/api/evaluation/post', login=True)
def publish(r):
    old = None
    if r.arg('evaluationid'):
        old = S.post(r.arg('evaluationid'))
        if old['uid'] != r.me:
            raise Err('只能编辑自己的晒物')
    title, content, grade = r.arg('title').strip(), r.arg('content').strip(), r.arg('grade')
    if not title or not content:
        raise Err('请输入标题和内容')
    try:
        float(grade)
    except ValueError:
        raise Err('请为该物评分')
    if r.arg('classid') not in S.classes:
        raise Err('请选择晒物分类')
    images = [i for i in r.arg('images').split(',') if i.strip()]
    if not images:
        raise Err('请上传图片')
    tag_ids = []
    for t in r.arg('tags').split(','):
        t = t.strip()
        tag = next((x for x in S.tags.values() if x['title'] == t), None)
        if t and tag is None:
            tag = {'id': S.nid(), 'title': t}
            S.tags[tag['id']] = tag
        if tag and tag['id'] not in tag_ids:
            tag_ids.append(tag['id'])
    p = old or {'id': S.nid(), 'uid': r.me, 'time': now(), 'deleted': False}
    p.update(title=title, content=content, grade=grade, classid=r.arg('classid'),
             location=r.arg('location'), longitude=r.arg('longitude'), latitude=r.arg('latitude'),
             goods=[g for g in r.arg('goodsids').split(',') if g in S.goods], tags=tag_ids,
             photos=[S.save_file('img', decode_image(i)) for i in images])
    S.posts[p['id']] = p
    return S.post_json(p, r.me)


@route('GET', '/api/evaluation/([^/]+)')
def detail(r, pid):
    return S.post_json(S.posts[pid], r.me, detail=True) if S.live(pid) else None


@route('GET', '/api/evaluation/([^/]+)/comments')
def comments(r, pid):
    return [S.comment_json(c, r.me) for c in reversed(S.post_comments(S.post(pid)['id']))]


def add_comment(r, p):
    content = r.arg('content')
    if not content:
        raise Err('请输入评论')
    c = {'id': S.nid(), 'post': p['id'], 'uid': r.me, 'content': content, 'time': now()}
    S.comments.append(c)
    return c


@route('POST', '/api/evaluation/([^/]+)/commitComment', login=True)
def commit_comment(r, pid):
    p = S.post(pid)
    c = add_comment(r, p)
    S.notify('4', r.me, p['uid'], p['id'], '%s 评论了你的晒物《%s》：%s'
             % (name_of(S.users[r.me]), p['title'], c['content']))
    return S.comment_json(c, r.me)


@route('POST', '/api/evaluation/([^/]+)/replyComment', login=True)
def reply_comment(r, pid):
    p = S.post(pid)
    to = S.user(r.arg('replayUserId'))
    c = add_comment(r, p)
    S.notify('5', r.me, to['id'], p['id'], '%s 回复了你：%s' % (name_of(S.users[r.me]), c['content']))
    return S.comment_json(c, r.me)


@route('POST', '/api/evaluation/([^/]+)/thumbup', login=True)
def thumbup(r, pid):
    p = S.post(pid)
    if r.me in S.likers(pid):
        raise Err('已经赞过了')
    S.likes.append({'id': S.nid(), 'post': pid, 'uid': r.me})
    S.notify('1', r.me, p['uid'], pid, '%s 赞了你的晒物《%s》' % (name_of(S.users[r.me]), p['title']))
    return {'thumbup': str(len(S.likers(pid)))}


@route('POST', '/api/evaluation/([^/]+)/transfer', login=True)
def transfer(r, pid):
    p = S.post(pid)
    text = r.arg('transferText')
    S.transfers.append({'id': S.nid(), 'post': pid, 'uid': r.me, 'text': text, 'time': now()})
    S.notify('2', r.me, p['uid'], pid, '%s 转发了你的晒物《%s》%s'
             % (name_of(S.users[r.me]), p['title'], '：' + text if text else ''))
    return '转发成功'


@route('POST', '/api/evaluation/([^/]+)/delete', login=True)
def delete(r, pid):
    p = S.post(pid)
    if p['uid'] != r.me:
        raise Err('只能删除自己的晒物')
    p['deleted'] = True
    return '删除成功'


# --- notices -------------------------------------------------------------------------------------
def notices(r, types):
    mine = [n for n in S.notices if n['type'] in types and (n['to'] == r.me or n['to'] is None)]
    return [S.notice_json(n, r.me) for n in sorted(mine, key=seq, reverse=True)]


@route('GET', '/api/notice/comment', login=True)
def notice_comment(r):
    return notices(r, ('4', '5', '6'))


@route('GET', '/api/notice/like', login=True)
def notice_like(r):
    return notices(r, ('1',))


@route('GET', '/api/notice/transfer', login=True)
def notice_transfer(r):
    return notices(r, ('2',))


@route('GET', '/api/notice/announce', login=True)
def notice_announce(r):
    return notices(r, ('3', '7'))


# --- HTTP ----------------------------------------------------------------------------------------
def parse_form(headers, body, query):
    form = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
    ctype = headers.get('Content-Type', '')
    if ctype.startswith('multipart/form-data'):
        msg = BytesParser(policy=HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
        for part in msg.iter_parts():
            name = part.get_param('name', header='content-disposition')
            if name:
                form[name] = (part.get_payload(decode=True) or b'').decode('utf-8', 'replace')
    elif body:
        for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items():
            form[k] = v[0]
    return form


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.serve('GET')

    def do_POST(self):
        self.serve('POST')

    def reply(self, status, body, ctype, cookie=None):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        if cookie:
            self.send_header('Set-Cookie', cookie)
        self.end_headers()
        self.wfile.write(body)

    def serve(self, method):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if method == 'GET' and url.path.startswith('/file/'):
            return self.send_file(url.path[len('/file/'):])
        for m, rx, need_login, func in ROUTES:
            match = rx.match(url.path)
            if match and m == method:
                break
        else:
            return self.reply(404, b'{"code": 404, "msg": "not found"}', 'application/json')
        cookies = SimpleCookie(self.headers.get('Cookie', ''))
        token = cookies[COOKIE].value if COOKIE in cookies else None
        with LOCK:
            r = Req(S.sessions.get(token), parse_form(self.headers, body, url.query), token)
            try:
                if need_login and r.me is None:
                    raise Err('请先登录', 401)
                data = func(r, *[unquote_plus(g) for g in match.groups()])
                answer = {'code': 0, 'msg': data if isinstance(data, str) else 'ok', 'data': data}
            except Err as e:
                answer = {'code': e.code, 'msg': e.msg, 'data': None}
        cookie = None
        if r.token:
            host = (self.headers.get('Host') or '').split(':')[0]
            # One session for every *.example host name the app talks to.
            cookie = '%s=%s; Path=/%s' % (COOKIE, r.token,
                                          '; Domain=.example' if host.endswith('.example') else '')
        self.reply(200, json.dumps(answer, ensure_ascii=False).encode('utf-8'),
                   'application/json; charset=utf-8', cookie)

    def send_file(self, name):
        with LOCK:
            data = S.files.get(name)
        path = os.path.normpath(os.path.join(FILES, unquote_plus(name)))
        if data is None and path.startswith(FILES + os.sep) and os.path.isfile(path):
            with open(path, 'rb') as f:
                data = f.read()
        if data is None:
            return self.reply(404, b'not found', 'text/plain')
        self.reply(200, data, TYPES.get(os.path.splitext(name)[1], 'application/octet-stream'))


def main():
    global S
    with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as f:
        S = Store(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == '__main__':
    main()
