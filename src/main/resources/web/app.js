'use strict';
// The remote: devices, transport and recording, errors, USB browser and search, device and
// virtual playlists, settings and connection preferences. Parts with a file of their own
// (meters, clock, loop, metadata, setlists, logging, about, updates, license) register themselves.
(() => {
  const {$, el, button, post} = UR;
  const cache = {};
  let s = {};
  const recording = () => s.recording || s.transport === 'RECORDING';
  const allowed = () => !s.license || s.license.allowed;
  const deviceName = id => { const d = (s.devices || []).find(x => x.id === id); return d ? d.name || d.id : id; };
  const section = id => $(id).querySelector('div');

  // Errors: the action or device error with the id the server shows; only that id can be dismissed.
  $('error').querySelector('button').onclick = () => post('/api/error/dismiss', {errorId: s.errorId});

  // Devices and connection preferences.
  $('disconnect').onclick = () => post('/api/disconnect', s.connectionId ? {connectionId: s.connectionId} : {});
  function devices() {
    $('device-list').replaceChildren(...s.devices.map(d => el('li', null,
      `${d.name || d.id} · ${d.modelName} · ${d.ip || ''}` + (d.sync ? ` · ${d.sync.label}` : '')
      + (d.id === s.deviceId && s.connected ? ' · connected' : d.id === s.connectionTargetId ? ' · connecting' : '') + ' ',
      d.available && !(s.connected && d.id === s.deviceId) ? button('Connect', () => post('/api/connect', {deviceId: d.id})) : '')));
    if (!s.devices.length) $('device-list').append(el('li', {textContent: s.discovering ? 'Searching for devices…' : 'No devices found.'}));
    $('disconnect').hidden = !s.connected && !s.connecting;
    $('disconnect').textContent = s.connected ? 'Disconnect' : 'Cancel connecting';
  }
  const prefsBox = $('preferences').querySelector('div');
  async function preferences(update, path) {
    try {
      const p = update ? await post(path || '/api/app/connection', update) : await UR.get('/api/app/connection');
      if (!p) return;
      const auto = el('input', {type: 'checkbox', checked: p.autoConnect, onchange: () => preferences({autoConnect: auto.checked})});
      prefsBox.replaceChildren(el('label', null, auto, ' Connect automatically to the last device'),
        el('ul', null, p.knownDevices.map(d => el('li', null, `${d.name} (${d.id})` + (d.connected ? ' · connected' : d.available ? ' · online' : '') + ' ',
          button('Forget', () => preferences({deviceId: d.id}, '/api/app/connection/forget'))))));
    } catch (e) { UR.notify(e.message); }
  }
  $('preferences').ontoggle = () => { if ($('preferences').open) preferences(); };

  // Transport, recording and markers. Each request echoes the device, song and connection seen.
  const position = el('input', {type: 'number', min: 0, step: 1, value: 0});
  const play = at => post('/api/play', {deviceId: s.deviceId, title: s.title, connectionId: s.connectionId, ...(at ? {positionSeconds: at} : {})});
  const t = {
    play: button('Play', () => play(0)),
    pause: button('Pause', () => post('/api/pause', {deviceId: s.deviceId, title: s.title, connectionId: s.connectionId})),
    resume: button('Resume', () => post('/api/resume', {deviceId: s.deviceId, title: s.title, connectionId: s.connectionId})),
    stop: button('Stop', () => {
      if (recording() && !confirm(`Stop recording ${s.recordingName || ''}?`)) return;
      const body = {deviceId: s.deviceId, connectionId: s.connectionId, recordingStop: recording(), recordingName: s.recordingName};
      if (s.playlist?.mode && ['PLAYING', 'PAUSED'].includes(s.transport)) body.playlistRevision = s.playlist.revision;
      post('/api/stop', body);
    }),
    record: button('Record', () => post('/api/record', {connectionId: s.connectionId})),
    marker: button('Add marker', () => post('/api/marker', {deviceId: s.deviceId, connectionId: s.connectionId, recordingName: s.recordingName})),
    previous: button('Previous', () => post('/api/previous', {connectionId: s.connectionId})),
    next: button('Next', () => post('/api/next', {connectionId: s.connectionId}))
  };
  const from = button('Play from', () => play(Number(position.value)));
  $('buttons').append(...Object.values(t), el('label', null, ' Position (s) ', position), from);
  function transport() {
    const rec = recording(), idle = s.transport === 'STOPPED';
    t.play.disabled = rec || !idle || !s.title || s.preloading;
    t.pause.disabled = s.transport !== 'PLAYING';
    t.resume.disabled = s.transport !== 'PAUSED';
    t.stop.disabled = idle && !rec;
    t.record.disabled = rec || !idle || !!s.playlist?.mode;
    t.marker.disabled = !rec;
    t.previous.disabled = t.next.disabled = rec || !s.title;
    from.disabled = t.next.disabled || s.preloading;
    position.max = s.durationSeconds;
    $('title').textContent = rec ? `Recording ${s.recordingName || ''}` : s.title || 'No song loaded';
    $('next').textContent = s.nextTitle ? `Next: ${s.nextTitle}` : '';
    $('song-info').textContent = [s.channels, s.sampleRate, s.bitDepth, s.preloading && 'loading…'].filter(Boolean).join(' · ');
    const f = s.transportAction;
    $('feedback').textContent = f ? `${f.action}: ${f.status}${f.message ? ' – ' + f.message : ''}` : '';
    if (UR.changed(cache, 'markers', [s.markers, rec])) $('markers').replaceChildren(...s.markers.map(m => button(`Marker ${UR.time(m.positionSeconds)}`, () => play(m.positionSeconds), {disabled: rec})));
    $('recording').textContent = rec ? `Recording ${UR.time(s.recordingElapsedSeconds)}; ${s.recordingRemainingMinutes} min left; `
      + `${s.recordingMarkerCount} markers; ${s.recordingDropoutCount} dropouts` : '';
  }

  // USB browser: every request echoes the device, the listing's revision and the item's
  // selection code and path.
  let bootstrapped = null;
  const pick = (item, extra) => ({deviceId: s.browser.deviceId, revision: s.browser.revision, selectionCode: item.selectionCode, path: item.path, ...extra});
  const playlistMode = () => ({playlistMode: !!s.playlist?.mode, playlistPath: s.playlist?.path || ''});
  function browser() {
    const b = s.browser, box = section('browser');
    $('browser').hidden = !s.connected || recording();
    if (s.connected && !recording() && !b.known && !b.loading && allowed() && bootstrapped !== s.connectionId) {
      bootstrapped = s.connectionId;
      post('/api/browser/root', {deviceId: s.deviceId, bootstrap: true});
    }
    const go = action => post(`/api/browser/${action}`, {deviceId: b.deviceId});
    box.replaceChildren(el('p', null, `${b.path || '(unknown)'} ${b.loading ? '(loading…)' : ''} `,
      button('Root', () => go('root')), button('Up', () => go('up')), button('Refresh', () => go('refresh'))),
      b.error ? el('p', {className: 'error', textContent: b.error}) : '',
      el('ul', null, b.items.map(i => el('li', null, `${i.name} `, el('small', {textContent: i.type}), ' ',
        i.browsable ? button('Open', () => post('/api/browser/enter', pick(i))) : '',
        i.selectablePlaylist ? button('Open playlist', () => post('/api/playlist/open', pick(i))) : '',
        i.selectableMultitrack || i.selectableStereo ? [
          button('Load', () => post(`/api/browser/${i.selectableMultitrack ? 'multitrack' : 'song'}`, pick(i, {connectionId: s.connectionId, currentTitle: s.title}))),
          button('Delete', () => confirm(`Delete ${i.name} permanently from the USB drive? Playlists using it will miss it.`)
            && post('/api/browser/delete', pick(i, {connectionId: s.connectionId, confirmDeletion: true, confirmPlaylistWarning: true, ...playlistMode()}))),
          virtual.editing ? button('Add to virtual playlist', () => virtual.add(i)) : ''] : ''))));
  }

  // Entire-USB search: the background index, search by text and letter, locate and open.
  const q = el('input', {type: 'search', placeholder: 'Search'}), letter = el('select');
  const progress = el('p'), results = el('ul');
  const open = item => post('/api/browser/open-indexed', {deviceId: s.deviceId, path: item.path, connectionId: s.connectionId});
  const row = item => el('li', null, `${item.name} `, el('small', {textContent: `${item.type} in ${item.parent || item.path}`}), ' ',
    ['MULTITRACK', 'WAV', 'PLAYLIST'].includes(item.type) ? button('Open', () => open(item)) : '',
    item.parent ? button('Locate', () => post('/api/browser/locate', {deviceId: s.deviceId, path: item.path})) : '');
  async function search() {
    try {
      const r = await UR.get(`/api/browser/search?q=${encodeURIComponent(q.value)}&letter=${encodeURIComponent(letter.value)}`);
      const keep = letter.value;
      letter.replaceChildren(el('option', {value: '', textContent: 'All'}), ...r.letters.map(l => el('option', {value: l, textContent: l, selected: l === keep})));
      results.replaceChildren(el('li', {textContent: `${r.count} found`}), ...r.items.map(row));
    } catch (e) { UR.notify(e.message); }
  }
  async function currentFolder() {
    try {
      const r = await UR.get('/api/browser/current-song');
      results.replaceChildren(r.available ? el('li', {textContent: r.path}) : el('li', {textContent: 'The current song folder is not known yet.'}),
        ...(r.items || []).map(row));
    } catch (e) { UR.notify(e.message); }
  }
  section('search').append(el('p', null, q, letter, button('Search', search), button('Current song folder', currentFolder),
    button('Rebuild index', () => post('/api/browser/index-refresh', {deviceId: s.deviceId}))), progress, results);
  q.onkeydown = e => { if (e.key === 'Enter') search(); };
  letter.onchange = search;
  setInterval(async () => {
    if ($('search').hidden || !allowed() || !s.sync.transportControlAllowed) return;
    try {
      const p = await UR.get('/api/browser/index');
      progress.textContent = `Index: ${p.status}, ${p.folders} folders, ${p.indexed} items` + (p.complete ? ', complete' : '')
        + (p.skipped ? `, ${p.skipped} skipped` : '') + (p.error ? ` – ${p.error}` : '');
    } catch (e) { progress.textContent = e.message; }
  }, 3000);

  // Device playlist: open from the browser, select a song, exit; requests echo the revision.
  function playlist() {
    const p = s.playlist, box = section('playlist');
    $('playlist').hidden = !s.connected || !p.mode && !p.loading && !p.error && !p.exitError;
    box.replaceChildren(el('p', null, `${p.path || ''} ${p.loading ? '(loading…)' : ''} `, p.mode ? button('Exit playlist', () => post('/api/playlist/exit', {deviceId: s.deviceId, revision: p.revision})) : ''),
      p.error || p.exitError ? el('p', {className: 'error', textContent: p.error || p.exitError}) : '',
      el('ol', null, (p.songs || []).map((x, i) => el('li', {className: i === p.currentIndex ? 'current' : ''}, `${x.title} `,
        button('Select', () => post('/api/playlist/select', {deviceId: s.deviceId, revision: p.revision, index: i}))))));
  }

  // Virtual playlists: the shared library (edited with its revision), import, and arming the
  // start modes of one of them over the loaded device playlist.
  const virtual = {editing: null, library: null};
  const vbox = section('virtual'), vlist = el('ul'), veditor = el('div'), varmed = el('p');
  const importFile = el('input', {type: 'file', accept: '.json,application/json', onchange: async () => {
    try {
      const data = JSON.parse(await importFile.files[0].text());
      const r = await post('/api/playlist/virtual-library', {importLocal: true, playlists: data.playlists || data});
      if (r) showLibrary(r);
    } catch (e) { UR.notify(e.message); }
    importFile.value = '';
  }});
  vbox.append(varmed, vlist, el('p', null, button('New virtual playlist', () => edit({name: 'Virtual Playlist', songs: []}, -1)),
    el('label', null, ' Import ', importFile)), veditor);
  async function loadLibrary() {
    try { showLibrary(await UR.get('/api/playlist/virtual-library')); } catch (e) { UR.notify(e.message); }
  }
  async function saveLibrary(playlists) {
    const r = await post('/api/playlist/virtual-library', {revision: virtual.library.revision, playlists});
    if (r) showLibrary(r);
    return !!r;
  }
  function showLibrary(lib) {
    virtual.library = lib;
    vlist.replaceChildren(...lib.playlists.map((p, i) => el('li', null, `${p.name} (${p.songs.length} songs) `,
      button('Edit', () => edit(structuredClone(p), i)),
      button('Arm start modes', () => post('/api/playlist/virtual-start-modes', {name: p.name, connectionId: s.connectionId,
        songs: p.songs.map(x => ({path: x.path, startAction: x.startAction, delaySeconds: x.delaySeconds}))})),
      button('Delete', () => confirm(`Delete ${p.name}?`) && saveLibrary(lib.playlists.filter((_, j) => j !== i))))));
  }
  function edit(p, index) {
    virtual.editing = p;
    virtual.index = index;
    const name = el('input', {value: p.name, maxLength: 120});
    const songs = el('ol', null, p.songs.map((x, i) => {
      const action = el('select', {onchange: () => { x.startAction = action.value; x.delaySeconds = x.startAction === 'DELAYED_PLAY' ? Math.max(1, x.delaySeconds) : 0; edit(p, index); }},
        ['PLAY', 'DELAYED_PLAY', 'WAIT'].map(v => el('option', {value: v, textContent: v, selected: v === x.startAction})));
      const delay = el('input', {type: 'number', min: 1, step: 1, value: x.delaySeconds, hidden: x.startAction !== 'DELAYED_PLAY',
        onchange: () => { x.delaySeconds = Math.max(1, Math.floor(Number(delay.value)) || 1); }});
      return el('li', null, `${x.title} `, action, delay,
        button('↑', () => { if (i) { p.songs.splice(i - 1, 0, p.songs.splice(i, 1)[0]); edit(p, index); } }),
        button('Remove', () => { p.songs.splice(i, 1); edit(p, index); }));
    }));
    veditor.replaceChildren(el('h3', {textContent: 'Edit virtual playlist'}), el('label', null, 'Name ', name), songs,
      el('p', {textContent: 'Add songs with "Add to virtual playlist" in the USB drive listing.'}),
      button('Save', async () => {
        p.name = name.value;
        const list = [...virtual.library.playlists];
        if (index < 0) list.push(p); else list[index] = p;
        if (await saveLibrary(list)) { virtual.editing = null; veditor.replaceChildren(); browser(); }
      }),
      button('Cancel', () => { virtual.editing = null; veditor.replaceChildren(); browser(); }));
    if (s.browser) browser();
  }
  virtual.add = item => {
    virtual.editing.songs.push({title: item.name, path: item.path, type: item.selectableMultitrack ? 'MULTITRACK' : 'WAV', startAction: 'PLAY', delaySeconds: 0});
    edit(virtual.editing, virtual.index);
  };
  function armed() {
    const v = s.virtualPlaylist;
    varmed.textContent = v ? `Armed: ${v.name}` + (v.countdownSeconds > 0 ? `, starting in ${v.countdownSeconds} s` : '') : '';
  }
  loadLibrary();

  // Settings: one control per key the device profile supports (and the MADI values of an
  // expansion), sent with the device id; format and the uTrack24 settings snapshot.
  const sbox = section('settings'), controls = new Map();
  const sinfo = el('p'), stable = el('table'), sactions = el('p');
  sbox.append(sinfo, stable, sactions);
  const setting = (key, value) => post('/api/settings/update', {deviceId: s.deviceId, key, value});
  const choices = {footSwitch: ['PLAY_STOP', 'PLAY_PAUSE', 'NEXT_SONG', 'RECORD_MARKER'], playbackMode: ['SINGLE', 'CONTINUOUS', 'REPEAT'],
    recordingSampleRateHz: [44100, 48000, 88200, 96000], recordingBitDepth: [16, 24]};
  const numbers = {recordingTrackCount: [1, 24], outputAttenuationDb: [0, 60], midiOffsetMillis: [-1000, 1000]};
  const flags = ['preRecordingEnabled', 'autoPlayEnabled', 'multitrackOutputsPostFader', 'dhcpEnabled'];
  function control(key, st) {
    const options = (list, read) => {
      const c = el('select', {onchange: () => setting(key, read(c.value))}, list.map(([v, t]) => el('option', {value: v, textContent: t})));
      return {input: c, show: v => { c.value = v === null ? '' : typeof v === 'object' ? `${v.left}/${v.right}` : v; }};
    };
    if (flags.includes(key)) {
      const c = el('input', {type: 'checkbox', onchange: () => setting(key, c.checked)});
      return {input: c, show: v => { c.checked = !!v; }};
    }
    if (choices[key]) return options(choices[key].map(v => [v, v]), v => typeof choices[key][0] === 'number' ? Number(v) : v);
    if (key === 'clockSource' && st.clockSources.length) return options(st.clockSources.map(c => [c.id, c.name]), Number);
    if (key.startsWith('stereoOutputs')) {
      const pairs = [];
      for (let l = 1; l < s.deviceProfile.capabilities.stereoOutputChannels; l += 2) pairs.push([`${l}/${l + 1}`, `${l}/${l + 1}`]);
      return options(pairs, v => ({left: Number(v.split('/')[0]), right: Number(v.split('/')[1])}));
    }
    const number = numbers[key] || key === 'clockSource' || key.startsWith('madi');
    const c = el('input', number ? {type: 'number', step: 1, min: numbers[key]?.[0], max: numbers[key]?.[1]}
      : key === 'deviceDateTime' ? {type: 'datetime-local', step: 1} : {type: 'text'});
    return {input: c, show: v => { c.value = v ?? ''; }, set: button('Set', () => setting(key, number ? Number(c.value) : c.value))};
  }
  function settings() {
    const st = s.settings, caps = s.deviceProfile.capabilities;
    $('settings').hidden = !s.connected;
    sinfo.textContent = !st.available ? 'Settings are not known yet.' : [`Firmware ${st.firmwareVersion ?? '?'}`, `IP ${st.ipAddress ?? '?'}`,
      `USB ${st.usbDriveStatus}`, st.formatStatus && `format ${st.formatStatus}`, st.noSongs && 'no songs on the drive'].filter(Boolean).join(' · ');
    const keys = st.available ? [...caps.supportedSettings.filter(k => k in st.values), ...Object.keys(st.expansion.madi)] : [];
    if (UR.changed(cache, 'settingKeys', [keys, st.clockSources, s.deviceProfile])) {
      controls.clear();
      stable.replaceChildren(...keys.map(key => {
        const c = control(key, st);
        controls.set(key, c);
        return el('tr', null, el('th', {textContent: key}), el('td', null, c.input, c.set || ''));
      }));
      sactions.replaceChildren(
        caps.supportedSettings.includes('formatUsb') ? button('Format USB drive', () => confirm('Erase everything on the USB drive?')
          && post('/api/settings/format', {deviceId: s.deviceId, confirmFormat: true})) : '',
        ...(s.deviceProfile.effectiveType === 'UTRACK24' ? [button('Save settings on the device', () => post('/api/settings/save', {deviceId: s.deviceId})),
          button('Load settings from the device', () => confirm('Load the saved settings?') && post('/api/settings/load', {deviceId: s.deviceId}))] : []));
    }
    for (const [key, c] of controls) if (document.activeElement !== c.input) c.show(key.startsWith('madi') ? st.expansion.madi[key] : st.values[key]);
  }

  // Development tools (debug builds): capability override and sync simulation.
  UR.session().then(ss => {
    if (!ss.debugUi) return;
    $('devtools').hidden = false;
    const select = (label, values, path, key) => {
      const c = el('select', {onchange: async () => { if (await post(path, {[key]: c.value})) UR.notify(`${label}: ${c.value}`, true); }},
        values.map(v => el('option', {value: v, textContent: v})));
      $('devtools').append(el('label', null, ` ${label} `, c));
    };
    select('Device profile', ['AUTO', 'UTRACK24', 'UTRACK_X32'], '/api/development/capabilities', 'deviceType');
    select('Sync simulation', ['AUTO', 'STANDALONE', 'MASTER', 'SLAVE'], '/api/development/sync', 'scenario');
  }, () => {});

  UR.onStatus(status => {
    s = status;
    $('state').textContent = s.connected ? `${deviceName(s.deviceId)} · ${s.transport}${s.busy ? ' · busy' : ''}`
      + (s.sync.supported && s.sync.role ? ` · ${s.sync.label}` : '') + (s.deviceProfile.overridden ? ` · profile ${s.deviceProfile.effectiveType}` : '')
      : s.connecting ? 'Connecting…' : s.reconnecting ? 'Reconnecting…' : 'Not connected';
    $('error').hidden = !s.error;
    $('error').querySelector('span').textContent = s.error || '';
    $('error').classList.toggle('device', !!s.deviceError);
    if (UR.changed(cache, 'devices', [s.devices, s.connected, s.connecting, s.deviceId, s.connectionTargetId, s.discovering])) devices();
    transport();
    $('transport').hidden = !s.connected;
    if (UR.changed(cache, 'browser', [s.browser, s.connected, s.transport, s.playlist?.mode])) browser();
    $('search').hidden = !s.connected || recording() || !UR.sessionData?.usbIndexEnabled;
    if (UR.changed(cache, 'playlist', [s.playlist, s.connected])) playlist();
    armed();
    if (UR.changed(cache, 'settings', [s.settings, s.deviceProfile])) settings();
  });
  UR.watch();
})();
