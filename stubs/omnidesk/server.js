// Stand-in for the support desk service (Omnidesk): knowledge base articles and users' support cases, kept in memory.
// Usage: node server.js PORT seed.json
const http = require('http');
const fs = require('fs');

const [port, seedFile] = process.argv.slice(2);
const seed = JSON.parse(fs.readFileSync(seedFile, 'utf8'));
const articles = seed.articles.map((a, i) => ({ id: String(i + 1), ...a }));
const cases = [];
let nextId = 1;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => { try { resolve(data ? JSON.parse(data) : {}); } catch (e) { reject(e); } });
  });
}

function message(body, staff) {
  if (typeof body.content !== 'string' || body.content.length === 0) throw new Error('content required');
  return { id: String(nextId++), content: body.content, staff, author: body.author || (staff ? 'Support' : body.user_name || ''),
    created_at: Date.now() };
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const path = url.pathname.replace(/^\/api/, '');
  if (req.method === 'GET' && path === '/health') return send(res, 200, { ok: true });
  if (req.method === 'GET' && path === '/kb/articles') {
    const category = url.searchParams.get('category');
    return send(res, 200, { articles: articles.filter((a) => !category || String(a.category) === category) });
  }
  if (req.method === 'GET' && path === '/cases') {
    const user = url.searchParams.get('user_id');
    const group = url.searchParams.get('group');
    if (!user) return send(res, 400, { error: 'user_id required' });
    return send(res, 200, { cases: cases.filter((c) => c.user_id === user && (!group || String(c.group) === group)) });
  }
  if (req.method === 'POST' && path === '/cases') {
    const body = await readJson(req);
    if (!body.user_id) return send(res, 400, { error: 'user_id required' });
    const item = { id: String(nextId++), group: body.group, user_id: body.user_id, subject: body.subject || '',
      app_info: body.app_info || '', messages: [message(body, false)] };
    cases.push(item);
    return send(res, 201, { case: item });
  }
  const m = path.match(/^\/cases\/([^/]+)\/messages$/);
  if (req.method === 'POST' && m) {
    const item = cases.find((c) => c.id === m[1]);
    if (!item) return send(res, 404, { error: 'no such case' });
    const body = await readJson(req);
    const added = message(body, body.staff === true);
    item.messages.push(added);
    return send(res, 201, { message: added });
  }
  return send(res, 404, { error: 'not found' });
}

http.createServer((req, res) => handle(req, res).catch((e) => send(res, 400, { error: e.message })))
  .listen(Number(port), '127.0.0.1');
