'use strict';
// Shared by every page: the web session from /api/session, the X-URemote-Token header and the
// status WebSocket on the port the session names.
const UR = (() => {
  let sessionPromise = null;
  const statusListeners = [], meterListeners = [];
  const ur = {
    status: null,
    session() {
      return sessionPromise ??= fetch('/api/session', {cache: 'no-store'}).then(r => {
        if (!r.ok) throw new Error('The web session is unavailable. Reload the page.');
        return r.json();
      }).then(s => (ur.sessionData = s));
    },
    /** Sends a request with the session token; JSON answers are parsed, others returned as is. */
    async request(method, path, body) {
      const s = await ur.session();
      const init = {method, cache: 'no-store', headers: {'X-URemote-Token': s.token}};
      if (body !== undefined) {
        init.headers['Content-Type'] = 'application/json';
        init.body = typeof body === 'string' ? body : JSON.stringify(body);
      }
      const r = await fetch(path, init);
      const json = (r.headers.get('Content-Type') || '').startsWith('application/json');
      const data = json ? await r.json().catch(() => ({})) : r;
      // A refused license activation answers with a message instead of an error.
      if (!r.ok) throw new Error((json && (data.error || data.message)) || `Request failed (${r.status}).`);
      return data;
    },
    get: path => ur.request('GET', path),
    /** POSTs and shows a failure in the page's notice line, cleared on success; resolves to null on failure. */
    async post(path, body) {
      try {
        const r = await ur.request('POST', path, body ?? {});
        ur.notify('');
        return r;
      } catch (e) { ur.notify(e.message); return null; }
    },
    /** Shows text in the notice line, in the error style unless ok. */
    notify(text, ok) {
      const n = document.getElementById('notice');
      if (n) { n.textContent = text || ''; n.hidden = !text; n.classList.toggle('ok', !!ok); } else if (text) console.warn(text);
    },
    /** Fetches a file answer (export, diagnostics) and saves it through a temporary link. */
    async download(method, path, body, name) {
      try {
        let data = await ur.request(method, path, body);
        const blob = data instanceof Response ? await data.blob()
          : new Blob([JSON.stringify(data, null, 2)], {type: 'application/json'});
        const a = ur.el('a', {href: URL.createObjectURL(blob), download: name});
        document.body.append(a);
        a.click();
        a.remove();
        setTimeout(() => URL.revokeObjectURL(a.href), 1000);
      } catch (e) { ur.notify(e.message); }
    },
    onStatus: fn => statusListeners.push(fn),
    onMeters: fn => meterListeners.push(fn),
    /** Opens the status socket; it reconnects after a drop with the same session. */
    async watch() {
      let s;
      try { s = await ur.session(); } catch (e) { ur.notify(e.message); return; }
      const ws = new WebSocket(`ws://${location.hostname}:${s.websocketPort}/status?token=${s.token}`);
      ws.onmessage = e => {
        const m = JSON.parse(e.data);
        if (m.type === 'meters') {
          meterListeners.forEach(fn => fn(m.meters, m.deviceId));
          return;
        }
        ur.status = m;
        statusListeners.forEach(fn => fn(m));
        if (m.meters) meterListeners.forEach(fn => fn(m.meters, m.deviceId));
      };
      ws.onclose = () => {
        document.body.classList.add('offline');
        setTimeout(ur.watch, 2000);
      };
      ws.onopen = () => document.body.classList.remove('offline');
    },
    $: id => document.getElementById(id),
    /** Creates an element; props are element properties, children are nodes or text. */
    el(tag, props, ...children) {
      const e = Object.assign(document.createElement(tag), props || {});
      e.append(...children.flat().filter(c => c !== null && c !== undefined && c !== false));
      return e;
    },
    button: (text, onclick, props) => ur.el('button', {type: 'button', textContent: text, onclick, ...props}),
    time(seconds) {
      if (seconds === null || seconds === undefined || seconds < 0) return '--:--';
      seconds = Math.floor(seconds);
      const h = Math.floor(seconds / 3600), m = Math.floor(seconds / 60) % 60, s = seconds % 60;
      return (h ? h + ':' + String(m).padStart(2, '0') : m) + ':' + String(s).padStart(2, '0');
    },
    /** Calls render only when the part's JSON changed, so inputs are not rebuilt needlessly. */
    changed(cache, key, value) {
      const text = JSON.stringify(value);
      if (cache[key] === text) return false;
      cache[key] = text;
      return true;
    }
  };
  return ur;
})();
