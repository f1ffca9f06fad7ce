'use strict';
// The page of Augusta TV: licence panel, channel list, preview and player events, bridged to
// the native side through window.AugustaAndroid.
const $ = id => document.getElementById(id);
const DEMO = { name: 'Demo', url: 'https://augusta.invalid/demo.mp4', group: '', logo: '', headers: {} };

// Calls: each gets a fresh id, and window.__augustaNativeResult settles its promise.
const pending = new Map();
let sequence = 0;
function newId() { return 'c' + Date.now().toString(36) + '-' + (++sequence); }
function pend(id) { return new Promise((resolve, reject) => pending.set(id, { resolve, reject })); }
window.__augustaNativeResult = (id, ok, payload) => {
  const call = pending.get(id);
  if (!call) return;
  pending.delete(id);
  if (ok) call.resolve(payload); else call.reject(new Error(payload));
};
function call(method, ...args) {
  const id = newId(), result = pend(id);
  AugustaAndroid[method](id, ...args);
  return result;
}
const licensing = (action, body) => call('licensingCall', action, JSON.stringify(body)).then(JSON.parse);
const playback = (action, payload) => call('playback', action, JSON.stringify(payload || {}));

function stored(key, fallback) { try { return JSON.parse(localStorage.getItem(key)) || fallback; } catch (e) { return fallback; } }
function store(key, value) { localStorage.setItem(key, JSON.stringify(value)); }
const favorites = new Set(stored('augusta.favorites', []));
const favoriteGroups = new Set(stored('augusta.groups', []));
const progress = stored('augusta.progress', {});

// Licence panel.
let device = null, renewTimer = null;
const status = text => { $('status').textContent = text; };
async function identity() {
  if (!device) device = await licensing('identity', {});
  $('deviceId').textContent = device.deviceId;
  return device;
}
async function license(route, code) {
  const { deviceId, publicKey } = await identity();
  const challenge = (await licensing('exchange', { route: '/v1/challenge', body: { deviceId, publicKey } })).challenge;
  const signature = (await licensing('sign', { message: challenge })).signature;
  const body = { deviceId, challenge, signature };
  if (code) body.code = code;
  const token = (await licensing('exchange', { route, body })).token;
  await licensing('accept', { token });
  status('Licencia activa.');
  if (!renewTimer) renewTimer = setInterval(renew, 5 * 60 * 1000);
}
function run(task) { task().catch(e => status(e.message)); }
function renew() { run(() => license('/v1/renew')); }
window.addEventListener('augusta-license-lost', () => { status('La licencia ha caducado.'); if (renewTimer) renew(); });
$('activate').onclick = () => run(() => license('/v1/activate', $('code').value.trim()));
$('trial').onclick = () => run(() => license('/v1/trial'));
$('pay').onclick = () => run(async () => { await licensing('payment', {}); status('Abriendo la página de pago…'); });
$('clear').onclick = () => run(async () => {
  await licensing('clear', {});
  clearInterval(renewTimer); renewTimer = null;
  status('Licencia borrada.');
});
identity().then(() => status('Activa la licencia o empieza la prueba.'), e => status(e.message));

// Channel list.
let channels = [DEMO], loading = null;
function attribute(line, name) { const m = line.match(new RegExp(name + '="([^"]*)"')); return m ? m[1] : ''; }
function parse(text) {
  const found = [];
  let entry = null;
  for (const raw of text.split(/\r?\n/)) {
    const line = raw.trim();
    if (line.startsWith('#EXTINF')) entry = { name: line.slice(line.lastIndexOf(',') + 1).trim(), group: attribute(line, 'group-title'), logo: attribute(line, 'tvg-logo'), headers: {} };
    else if (entry && line.startsWith('#EXTVLCOPT:http-user-agent=')) entry.headers['User-Agent'] = line.slice(27);
    else if (entry && line.startsWith('#EXTVLCOPT:http-referrer=')) entry.headers.Referer = line.slice(25);
    else if (entry && line && !line.startsWith('#')) { entry.url = line; found.push(entry); entry = null; }
  }
  return found;
}
function setList(text) {
  channels = [DEMO, ...parse(text)];
  render();
  $('playerStatus').textContent = (channels.length - 1) + ' canales cargados.';
}
function shown() {
  const query = $('search').value.trim().toLowerCase();
  return channels.filter(c => c.name.toLowerCase().includes(query));
}
function render() {
  const list = $('list');
  list.textContent = '';
  for (const channel of shown()) {
    const item = document.createElement('button');
    if (channel.logo) { const logo = document.createElement('img'); logo.src = channel.logo; logo.alt = ''; item.append(logo); }
    item.append((favorites.has(channel.url) ? '★ ' : '') + channel.name);
    item.channel = channel;
    item.onclick = () => play(channel, false);
    item.onfocus = () => setTimeout(() => { if (document.activeElement === item && current !== channel) play(channel, true); }, 500);
    list.append(item);
  }
}
$('load').onclick = () => {
  if (loading) { AugustaAndroid.cancel(loading); window.__augustaNativeResult(loading, false, 'Carga cancelada.'); }
  const id = loading = newId(), result = pend(id);
  $('playerStatus').textContent = 'Cargando la lista…';
  AugustaAndroid.request(id, $('listUrl').value.trim());
  result.then(setList, e => { $('playerStatus').textContent = e.message; }).finally(() => { if (loading === id) loading = null; });
};
$('import').onchange = async () => {
  const file = $('import').files[0];
  if (file) setList(await file.text());
};
$('export').onclick = () => {
  const lines = ['#EXTM3U'];
  for (const c of shown()) {
    lines.push('#EXTINF:-1 tvg-logo="' + c.logo + '" group-title="' + c.group + '",' + c.name);
    if (c.headers['User-Agent']) lines.push('#EXTVLCOPT:http-user-agent=' + c.headers['User-Agent']);
    if (c.headers.Referer) lines.push('#EXTVLCOPT:http-referrer=' + c.headers.Referer);
    lines.push(c.url);
  }
  call('saveText', 'AugustaTV.m3u', lines.join('\n') + '\n').then(text => status(text), e => status(e.message));
};
const search = $('search');
search.oninput = render;
search.onfocus = () => AugustaAndroid.searchKeyboard(true);
search.onblur = () => AugustaAndroid.searchKeyboard(false);
search.onkeydown = e => { if (e.key === 'Enter') AugustaAndroid.searchKeyboard(false); };

// Playing: the preview box and the native player.
let current = null, previewing = false;
function bounds() {
  const r = $('preview').getBoundingClientRect();
  return { x: r.left / innerWidth, y: r.top / innerHeight, width: r.width / innerWidth, height: r.height / innerHeight };
}
function play(channel, preview) {
  if (!preview && channel === current && previewing) {
    previewing = false;
    playback('fullscreen').catch(e => { $('playerStatus').textContent = e.message; });
    return;
  }
  const saved = progress[channel.url];
  const kind = /\.(mp4|mkv|avi|mov)$/i.test(channel.url.split(/[?#]/)[0]) ? 'movie' : 'live';
  const payload = {
    url: channel.url, name: channel.name, headers: channel.headers, kind, canSwitch: shown().length > 1,
    favorite: favorites.has(channel.url), categoryFavorite: favoriteGroups.has(channel.group), watchKey: channel.url,
    resumePosition: saved && !saved.ended ? saved.position : 0, preview
  };
  if (preview) payload.bounds = bounds();
  current = channel; previewing = preview;
  $('playerStatus').textContent = channel.name;
  playback('open', payload).catch(e => { current = null; $('playerStatus').textContent = e.message; });
}
function focusList() {
  const items = [...$('list').children];
  (items.find(item => item.channel === current) || items[0] || search).focus();
}
window.addEventListener('resize', () => { if (current && previewing) playback('bounds', { bounds: bounds() }); });
$('pause').onclick = () => playback('toggle-pause');
$('stop').onclick = () => { current = null; playback('release'); };
$('diagnose').onclick = () => playback('diagnostics').then(text => { $('diagnostics').textContent = text; }, e => { $('diagnostics').textContent = e.message; });

window.androidPlayerEvent = name => {
  if (name === 'next' || name === 'previous') {
    const list = shown(), at = list.indexOf(current);
    if (list.length) play(list[(at + (name === 'next' ? 1 : -1) + list.length) % list.length], false);
  } else if (name === 'favorite' && current) {
    const value = !favorites.has(current.url);
    if (value) favorites.add(current.url); else favorites.delete(current.url);
    store('augusta.favorites', [...favorites]);
    playback('favorite', { value });
    render();
  } else if (name === 'category-favorite' && current) {
    const value = !favoriteGroups.has(current.group);
    if (value) favoriteGroups.add(current.group); else favoriteGroups.delete(current.group);
    store('augusta.groups', [...favoriteGroups]);
    playback('category-favorite', { value });
  } else if (name.startsWith('watch-progress:')) {
    const p = JSON.parse(name.slice('watch-progress:'.length));
    progress[p.key] = { position: p.position, duration: p.duration, ended: p.ended };
    store('augusta.progress', progress);
  } else if (name === 'fullscreen') {
    previewing = false;
  } else if (name === 'closed' || name === 'ended' || name === 'preview') {
    if (name === 'closed') current = null;
    previewing = name === 'preview';
    focusList();
  }
};
window.androidBack = () => {
  if (search.value) { search.value = ''; render(); search.focus(); } else AugustaAndroid.exit();
};
window.androidSuspended = () => {
  if (loading) window.__augustaNativeResult(loading, false, 'Carga interrumpida.');
  current = null; previewing = false;
  $('playerStatus').textContent = 'Reproducción detenida.';
};

// D-pad: arrows move the focus to the nearest control in their direction; Enter clicks it.
const DIRECTIONS = { ArrowUp: [0, -1], ArrowDown: [0, 1], ArrowLeft: [-1, 0], ArrowRight: [1, 0] };
document.addEventListener('keydown', e => {
  const direction = DIRECTIONS[e.key], from = document.activeElement;
  if (!direction) return;
  if (from && from.tagName === 'INPUT' && from.type !== 'file' && direction[0]) return;
  const a = (from && from !== document.body ? from : $('code')).getBoundingClientRect();
  let best = null, bestScore = Infinity;
  for (const el of document.querySelectorAll('button, input')) {
    const b = el.getBoundingClientRect();
    if (el === from || !b.width) continue;
    const dx = (b.left + b.width / 2) - (a.left + a.width / 2), dy = (b.top + b.height / 2) - (a.top + a.height / 2);
    const along = dx * direction[0] + dy * direction[1];
    if (along <= 0) continue;
    const score = along + 3 * Math.abs(dx * direction[1] + dy * direction[0]);
    if (score < bestScore) { best = el; bestScore = score; }
  }
  if (best) { e.preventDefault(); best.focus(); best.scrollIntoView({ block: 'nearest' }); }
});
render();
$('code').focus();
