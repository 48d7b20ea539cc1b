#!/usr/bin/env python3
"""Stand-in for the TV channels' web sites, which can't be reached here.

An HTTP proxy on 127.0.0.1 (port as the argument, 8443 by default): it answers CONNECT by
wrapping the socket in TLS with a self-signed certificate that openssl makes at start, then
serves, for each channel address of cyletix.core's `channels`, a page whose <video> bears
that site's :vid id or class, muted and playing at load as the channel's :muted and
:autostarts say. The page reports to the proxy each thing done to its player, and the proxy
prints it, with each page served. Run Chromium with --proxy-server=127.0.0.1:PORT
--ignore-certificate-errors.
"""
import http.server, os, ssl, subprocess, sys, tempfile, urllib.parse

GENERAL = ('', False, False)  # make-general: a bare <video>, not muted, started by a click
CHANNELS = {  # address: (attribute of the <video>, :muted, :autostarts)
    'tv.canlitv.ing/trtmuzikcanli': GENERAL,
    'www.tv8.com.tr/canli-yayin': ('id="AcunnPlayerContainer"', True, True),
    'tv.canlitv.ing/show-tv-canli': GENERAL,
    'tv.canlitv.ing/startvcanli': GENERAL,
    'www.kanald.com.tr/canli-yayin': ('id="playerArea"', True, True),
    'www.atv.com.tr/canli-yayin': ('id="live"', True, False),
    'tv.canlitv.ing/cartoon-network': GENERAL,
    'www.tabii.com/tr/watch/live/trt1': ('class="_Ehgxv"', False, True),
}
PAGE = '''<!DOCTYPE html><html><body><video %s%s width="640" height="360"></video><script>
const v = document.querySelector('video'), say = what => fetch('/report?' + encodeURIComponent(what));
if (%s) v.play();
v.onclick = () => { v.paused ? v.play() : v.pause(); say('click, ' + (v.paused ? 'paused' : 'playing')); };
v.onvolumechange = () => say('muted ' + v.muted);
v.ondblclick = () => document.fullscreenElement ? document.exitFullscreen() : v.requestFullscreen();
document.onfullscreenchange = () => say('full screen ' + (document.fullscreenElement ? 'on' : 'off'));
</script></body></html>'''


class Proxy(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    host = ''

    def do_CONNECT(self):
        self.host = self.path.split(':')[0]
        self.send_response(200)
        self.end_headers()
        try:
            self.connection = TLS.wrap_socket(self.connection, server_side=True)
        except ssl.SSLError:  # a connection that the browser opened ahead and closed unused
            self.close_connection = True
            return
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb', buffering=0)
        self.close_connection = False

    def do_GET(self):
        address = self.host + self.path.split('?')[0]
        if self.path.startswith('/report?'):
            print(self.host, urllib.parse.unquote(self.path[8:]), flush=True)
            return self.answer(204, b'')
        if address not in CHANNELS:
            return self.answer(404, b'')
        vid, muted, autostarts = CHANNELS[address]
        print('page', address, flush=True)
        self.answer(200, (PAGE % (vid, ' muted' * muted, str(autostarts).lower())).encode())

    def answer(self, status, body):
        self.send_response(status)
        self.send_header('Content-Type', 'text/html')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    folder = tempfile.mkdtemp()
    cert, key = os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem')
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '1', '-subj',
                    '/CN=channel sites', '-keyout', key, '-out', cert], check=True, capture_output=True)
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(cert, key)
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    print('channel sites on 127.0.0.1:%d' % port, flush=True)
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Proxy).serve_forever()
