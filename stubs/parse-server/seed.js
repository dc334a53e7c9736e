// Fills the server's own tables (achievement schemes, regions) from seed.json when they are empty.
// Usage: node seed.js SERVER_URL APP_ID MASTER_KEY seed.json
const fs = require('fs');
const [url, appId, masterKey, file] = process.argv.slice(2);
const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };
const publicRead = { '*': { read: true } };

(async () => {
  const seed = JSON.parse(fs.readFileSync(file, 'utf8'));
  for (const [className, rows] of Object.entries(seed)) {
    const found = await (await fetch(`${url}/classes/${className}?limit=0&count=1`, { headers })).json();
    if (found.count > 0) continue;
    for (const row of rows) {
      const res = await fetch(`${url}/classes/${className}`,
        { method: 'POST', headers, body: JSON.stringify({ ...row, ACL: publicRead }) });
      if (!res.ok) throw new Error(`${className}: ${res.status} ${await res.text()}`);
    }
  }
})().catch((e) => { console.error('seed failed:', e.message); process.exit(1); });
